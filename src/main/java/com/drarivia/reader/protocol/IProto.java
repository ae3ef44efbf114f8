/*
 * Re-exports the base protocol interface in this package, adding no methods.
 */
package com.drarivia.reader.protocol;

public interface IProto extends com.belbeRio.reader.protocol.IProto {
}
