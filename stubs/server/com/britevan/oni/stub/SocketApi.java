// Part of the stand-in server (see StubServer): the socket.io events the app sends and receives.
package com.britevan.oni.stub;

class SocketApi {
    static void register(StubServer server) {
    }
}
