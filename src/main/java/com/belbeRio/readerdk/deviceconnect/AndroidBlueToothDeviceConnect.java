/*
 * Turns a card reader link into blocking command and reply calls, over either a pair of byte
 * streams read by a background thread or a Bluetooth LE connection whose notifications come to a
 * callback. Incoming bytes go to an internal pipe while isRecvApdu is set, and otherwise are
 * checked for 0x50 card status frames, which are posted to the Handler given to IDeviceIctl.
 * IDeviceWrite renews the pipe, sets isRecvApdu and sends the command. IDeviceRead then assembles
 * one reply frame from the pipe, woken through notifyDataComing, and clears isRecvApdu, so for
 * each exchange the write must come before the read.
 */
package com.belbeRio.readerdk.deviceconnect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belbeRio.readerdk.Tool.DK;
import com.belbeRio.readerdk.Tool.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class AndroidBlueToothDeviceConnect implements IDeviceConnect {
	
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private ReadThread mreadThread;
	/**
	 * Frame assembly area used by BlueToothRead: the 10-byte header sits at 0 to 9 and the payload
	 * from 10 on; being static, it is shared by every instance.
	 */
	static byte[] mRecvBuf = new byte[8*1024];
	static byte[] mSendBuf = new byte[8*1024];
	
	/**
	 * Carries reply bytes from the receiving side (the reader thread or the BLE callback) to the
	 * thread inside IDeviceRead; both ends are connected in each constructor and again in
	 * IDeviceWrite.
	 */
	PipedInputStream pipeIn = new PipedInputStream();
	PipedOutputStream pipeOut = new PipedOutputStream();
	
	/**
	 * Keeps ReadThread looping; cleared by cancel or by an IOException on the receiving side.
	 */
	private boolean isCanRead=false;
	
	private static final String TAG = AndroidBlueToothDeviceConnect.class.getSimpleName();
	Handler mHandle = null;
	boolean isDebug = true;
	
	/**
	 * Stream mode: the pipe is connected before the reader thread starts, so the thread's first
	 * pipe write finds a connected pipe.
	 */
	public AndroidBlueToothDeviceConnect(InputStream is, OutputStream os) {
		mmInStream = is;
		mmOutStream = os;
		try {
			pipeIn.connect(pipeOut);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		isCanRead = true;
		mreadThread = new ReadThread();
		mreadThread.start();
	}
	
	/**
	 * Bluetooth LE mode, with no streams and no reader thread; throws if the adapter can't be set
	 * up or the connect call fails, and the listeners are set only after connect.
	 */
	public AndroidBlueToothDeviceConnect(String MAC,Context c) throws Exception {
		mmInStream = null;
		mmOutStream = null;
		
		 mBLE = new BluetoothLeClass(c);
        if (!mBLE.initialize()) 
           throw new Exception("Unable to initialize Bluetooth");
		
        if (!mBLE.connect(MAC)) 
        	throw new Exception("Unable connect to Bluetooth");
        
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnDataAvailableListener(mOnDataAvailable);
        mBLE.setOnConnectListener(mOnConnect);
        mBLE.setOnDisconnectListener(mOnDisconnect);
        
	    try {
			pipeIn.connect(pipeOut);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	
	/**
	 * Logs with info as the tag, only while isDebug is set.
	 */
	public void Dprint(String info,String info2){
		if(isDebug){
			Log.d(info, info2);
		}	
	}

	public BluetoothLeClass mBLE;
	private BluetoothLeClass.OnConnectListener mOnConnect = new BluetoothLeClass.OnConnectListener() {

		@Override
		public void onConnect(BluetoothGatt gatt) {
		}
	};    
	private BluetoothLeClass.OnDisconnectListener mOnDisconnect = new BluetoothLeClass.OnDisconnectListener() {
        
        @Override
        public void onDisconnect(BluetoothGatt gatt) {
        }
    };
    
	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
		}
	};
    
	/**
	 * Chooses where incoming bytes go: true sends them to the pipe for the pending reply, false
	 * parses them as status frames. Set by IDeviceWrite and BlueToothRead, cleared when a read
	 * ends or a write fails.
	 */
	boolean isRecvApdu = false;
    /* 接收返回的数据*/
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            try {
                byte[] tmp = characteristic.getValue();
                if(tmp == null || tmp.length <=0)
                	return;
                int len = tmp.length;
                Dprint("Reader:", "---<" + Tool.byte2HexStr(tmp,len)+"len = "+len);
		        // While a reply is pending, every notification goes to the pipe whole, status
		        // bytes included; IDeviceRead later scans what is left over.
		        if(isRecvApdu){
                    Dprint("pipe wirte",Tool.byte2HexStr(tmp,len));
		        	pipeOut.write(tmp, 0, len);
		        	notifyDataComing();
		        }else{
	                if(tmp[0] == 0x50 ){
	                	if(mHandle != null){
	                		if(tmp[1] == 2){
	                            Dprint("handler","send card absent");
	                			// Status 2 is sent to the handler as arg1 CARD_ABSENT and status 3 as arg1
	                			// CARD_PRESENT, both with what CARD_STATUS.
	                			mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_ABSENT, -1).sendToTarget();
	                		}else if(tmp[1] == 3){
	                            Dprint("handler","send card present");
	                			mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_PRESENT, -1).sendToTarget();
	                		}
	                	}
	                }else{
	                   Dprint("Reader:", "dirty data:" + Tool.byte2HexStr(tmp,len));               
	                }
		        }
            } catch (IOException e) {
                isCanRead = false;
                Dprint("Reader:", "mread io exception");
            }
            
        }
    };
    
    boolean isDataComing = false;
    /**
     * Returns 0 when data has arrived and DK.TIMEOUT when the time runs out. After an early wake-up
     * without data, only the rest of the time is waited: for 8000 ms, waking at 3000 ms leaves
     * 5000 ms.
     */
    synchronized int waitForDataComing(long miller){// 等待接收数据返回
    	  // The flag may already have been set by notifyDataComing; wait releases this object's
    	  // monitor, which lets notifyDataComing enter and wake this thread. An interrupt is
    	  // handled like an early wake-up without data.
    	  if (isDataComing == true){
    		   return 0;// 如果在此之前已经读到数据了
    	  }else{
    		  long initTime = System.currentTimeMillis();
    		  while(true){
    			  try {
    				  Dprint("wait","before wait");
    				wait(miller);
    				Dprint("wait","after wait");
    			  } catch (InterruptedException e) {
    				      e.printStackTrace();
    			  }
    			  if (isDataComing == false){
    				  long newTime = System.currentTimeMillis();
    				  if ((newTime-initTime)>=miller){
    						return DK.TIMEOUT; // 已经结束，还没读到数据，则直接返回
    				  }else{
    					  miller = miller - (newTime - initTime);
    					  initTime = newTime;
    				  }
    			  }else{
    				  break;
    			  }
    		  }
    	   }
    	   return 0;
    }
    
    /**
     * Runs on the receiving side after each pipe write; notify wakes one thread waiting on this
     * object, if any.
     */
    synchronized void notifyDataComing(){
    	isDataComing = true;
    	notify();
    }

    int mRecvLen[] = new int[1];
    int mSendLen[] = new int[1];    
    /**
     * Returns 0 once len bytes have been copied into buf at pos, and DK.IFD_COMMUNICATION_ERROR if the pipe throws.
     */
    private int getPipeByte(byte[] buf,int pos,int len){
    	try {
			do{
				// Cleared before the check, so a write that lands after the check ends the wait.
				isDataComing = false;
				// Reads only once the whole count is buffered, so a frame split over several
				// notifications is waited for; each wait lasts up to 8000 ms and any new write
				// starts a fresh wait, so the overall time has no fixed bound.
				if(pipeIn.available() >= len){				
	                byte[] tt = new byte[len];
	    		    pipeIn.read(tt, 0, len);
	    		    Dprint("Pipe read",Tool.byte2HexStr(tt,len));
		    		System.arraycopy(tt, 0, buf, pos, len);				
		    		return 0;		    		
				}
			}while(waitForDataComing(8000)==0);
			// Reached after 8000 ms pass with no new pipe write.
			return DK.TIMEOUT;
		} catch (IOException e) {
			return DK.IFD_COMMUNICATION_ERROR;
		}
    }
    /**
     * Reads frames until one ends the exchange: a reply with data, an error header or a failure.
     * Status frames and time extensions in between are consumed, and the loop reads the next
     * frame. Setting isRecvApdu here keeps later bytes on the pipe for the length of the read.
     */
    private int BlueToothRead(byte[] readDataBuff,int[] readLen) {
        int ret = 0;
        int len = 0;
        isRecvApdu  = true;
        while (true) {
        	len = 0;
            // Any failure on the first byte, timeout included, is reported as
            // DK.IFD_COMMUNICATION_ERROR, while later header failures keep their own code.
            int err0 =  getPipeByte(mRecvBuf,0,1);
            if(err0 != 0){
            	ret = DK.IFD_COMMUNICATION_ERROR;
            	break;
            }
            // A first byte with bit 0x80 set opens a reply frame, and the remaining nine header
            // bytes are read into positions 1 to 9.
            if ((mRecvBuf[0] & 0x80) == 0x80) {// APDU
                int err = getPipeByte(mRecvBuf,1,9);
             
                if(err != 0){
                	ret = err;
                	break;
                }
                // Bit 0x40 in byte 8 marks an error, and only the 10-byte header is handed back,
                // with DK.TRANS_RETURN_ERROR.
                if ((mRecvBuf[8] & 0x40) != 0) {
                    Dprint("BlueToothRead","Error: " + mRecvBuf[8]);
                    ret = DK.TRANS_RETURN_ERROR;
                    isRecvApdu = false;
                    System.arraycopy(mRecvBuf, 0, readDataBuff, 0, 10);
                    readLen[0] = 10;
                    return ret;
                } else {
                	// Bit 0x80 in byte 7 marks a time extension: nothing is returned and the loop
                	// waits for the next frame.
                	if ((mRecvBuf[7] & 0x80) != 0) {
                		Dprint("BlueToothRead","Time Extension");                       	
                    }else{ 
                    	len = Tool.dw2i(mRecvBuf,1);
                    	// Rejects lengths that won't fit: with the 8192-byte mRecvBuf the payload
                    	// is at most 8182 bytes, and header plus payload must also fit
                    	// readDataBuff.
                    	if (len < 0 || len > mRecvBuf.length - 10 || len + 10 > readDataBuff.length) {
                    		Dprint("BlueToothRead","Invalid length: " + len);
                    		ret = DK.IFD_COMMUNICATION_ERROR;
                    		break;
                    	}
                    	// Example: a payload length of 5 gives len 15, so 5 bytes are read into
                    	// positions 10 to 14 and 15 bytes are copied out; a length of 0 copies
                    	// only the header.
                    	len += 10;
                    	if(len > 10){
                    		ret = getPipeByte(mRecvBuf,10,len-10);
                    	}                  	                    
                        Dprint( "recvBuf["+len+"]",Tool.byte2HexStr(mRecvBuf, len));
                        System.arraycopy(mRecvBuf, 0, readDataBuff, 0, len);
                        readLen[0]=len;
                        break;
                    }

                }

            }else if (mRecvBuf[0] == 0x50) {
            	 int err = getPipeByte(mRecvBuf,1,1);
                 
                 if(err != 0){
                 	ret = err;
                 	break;
                 }
                 if(mHandle != null){
                     if(mRecvBuf[1] == 2){
                    	 mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_ABSENT,-1).sendToTarget();
                     }else if(mRecvBuf[1] == 3){
                    	 mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_PRESENT,-1).sendToTarget();
                     }else{
                    	 Dprint( "Waring", "should not receive the data"+mRecvBuf[1]);
                     }
                 }
            } else {
                // Any other first byte is dropped, and the next byte is read as a new frame start.
                Dprint("dirtydata", " " + mRecvBuf[0]);
            }
        }
        // Cleared on every break path; the error path above clears it itself before its early
        // return.
        isRecvApdu = false;
        return ret;
    }
	
	/**
	 * Sends one command. In stream mode the whole buffer is written and flushed at once. Over
	 * Bluetooth LE it goes out in pieces of at most 20 bytes with a 10 ms pause before each, and 0
	 * is returned once the last piece is accepted. Example: 45 bytes go out as 20, 20 and 5.
	 */
	public int IDeviceWrite(byte[] writeDataBuff,int writeLen){
		// A new pipe for each command drops any bytes an earlier exchange left unread.
		pipeIn = new PipedInputStream();
		pipeOut = new PipedOutputStream();
		
		try {
			pipeIn.connect(pipeOut);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The reply may come before IDeviceRead starts, so it goes to the pipe from now on.
		isRecvApdu = true;
		if (mmOutStream != null) {
			try {
				mmOutStream.write(writeDataBuff, 0, writeLen);
				mmOutStream.flush();
				return 0;
			} catch (IOException e) {
				// isRecvApdu is cleared again on each failure, so incoming bytes go back to status
				// parsing.
				isRecvApdu = false;
				return DK.IFD_COMMUNICATION_ERROR;
			}
		}
		// With writeLen 0 the loop never runs and 0 is returned without sending anything.
		int total=writeLen;		
		int sendleng = 0;
		while(total>0){	
			 try {
			       Thread.sleep(10);
		     } catch (InterruptedException e) {
		     	e.printStackTrace();
		     }
			if(total>20){
				 //发送缓冲区 
                //生成20字节的数据缓冲区数据
                byte [] data1 = new byte[20];
                System.arraycopy(writeDataBuff,sendleng, data1, 0, 20);
                //更新发送长度及缓冲区指针
                total -= 20;
                sendleng +=20;
                //发送数据
                if (mBLE.writeCharacteristic(data1))
                {
                    //写外设成功
                    Dprint("writeCharacteristic", "--->data = " + Tool.byte2HexStr(data1,writeDataBuff.length));
                }
                else
                {
                	isRecvApdu = false;
                    //写外设失败进行失败处理
                    Dprint("OutStream", "exception write faild!!");
                    return DK.IFD_COMMUNICATION_ERROR;                   
                }
			}else{				
                //发送缓冲区 
                byte [] data = new byte[total];
                System.arraycopy(writeDataBuff,sendleng, data, 0, total);                
                //更新发送长度及缓冲区指针
                total -= total;
                sendleng +=total;

                //写外设特征值
                if (mBLE.writeCharacteristic(data))
                {
                    //写外设成功
                    Dprint("writeCharacteristic", "--->data = " + Tool.byte2HexStr(data,writeDataBuff.length));
                    return 0;
                }
                else
                {
                	isRecvApdu = false;
                    //写外设失败进行失败处理
                    Dprint("OutStream", "exception write faild!!");
                    return DK.IFD_COMMUNICATION_ERROR;
                }
			}			
		}
		return 0;
	}

	/**
	 * Stream-mode receiver: reads up to 1024 bytes at a time and routes each chunk the same way
	 * the Bluetooth LE callback does. It ends on end of stream, on an IOException or after cancel.
	 */
	class ReadThread extends Thread {
		byte[]tmp = new byte[1024];
		int len = 0;
        public void run() {
        	 Dprint("mReaderThread", "read thread start");
            while (isCanRead) {
                try {  
            
                	 len = mmInStream.read(tmp);
                    if (len < 0) {
                        break;
                    }
                    Dprint("Reader:", Tool.byte2HexStr(tmp,len));
                    if(isRecvApdu){
                        Dprint("pipe wirte",Tool.byte2HexStr(tmp,len));
                    	pipeOut.write(tmp, 0, len);
                    	notifyDataComing();
                    }else{
  	                	if(tmp[0] == 0x50 ){
  	                		if(mHandle != null){
	                    		if(tmp[1] == 2){       		                    		
	                    			Dprint("handler","send card absent");
	                    			mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_ABSENT,-1).sendToTarget();
	                    		}else if(tmp[1] == 3){
	                    			Dprint("handler","send card present");
	                    			mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_PRESENT,-1).sendToTarget();
	                    		}
  	                		}                 		
  	                	}else{
		                    Dprint("Reader:", "dirty data:" + Tool.byte2HexStr(tmp,len));
  	                	}
                    }
                } catch (IOException e) {
                    isCanRead = false;
                    Dprint("Reader:", "mread io exception");
                }
            }
            Dprint("mReaderThread", "read thread end");
        }

        /**
         * Only clears the flag, so the thread stops after its current read returns.
         */
        public void cancel() {
            isCanRead = false;
        }
    }
	
	/**
	 * Discards whatever the pipe holds at the moment of the call.
	 */
	private void clearfifo() {
        byte[] buf =new byte[1024];
		try {
			int len = pipeIn.available();
            pipeIn.read(buf, 0, len);      		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads one reply and then looks through any bytes still in the pipe for a card status; the
	 * return value is BlueToothRead's.
	 */
	public int IDeviceRead(byte[] readDataBuff,int[] readLen){
		int ret = BlueToothRead(readDataBuff,readLen);
		Dprint("IutStream", "rev success:["+readLen[0]+"]"+ Tool.byte2HexStr(readDataBuff, readLen[0]))  ; 
		try {
			 // The first 0x50 found decides: the byte after it posts absent for 2 or present for
			 // 3. Example: leftovers 00 50 03 post DK.CARD_PRESENT. The leftovers are consumed
			 // whether or not one is found, but fewer than two bytes stay in the pipe.
			 int len = pipeIn.available();
			 if(len >= 2){
				  byte[]buf =new byte[len];		          
		          pipeIn.read(buf, 0, len);
		          for(int i=0;i<len;i++){
		        	  if(buf[i] == 0x50){
		        		  if(i+1 >=len){
		        			 break;  
		        		  }else if(buf[i+1] == 2){
		        			  if(mHandle != null){
		        				  mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_ABSENT,-1).sendToTarget();
		        			  }
		        		  }else if(buf[i+1] == 3){
		        			  if(mHandle != null){
		        				  mHandle.obtainMessage(DK.CARD_STATUS, DK.CARD_PRESENT,-1).sendToTarget();
		        			  }
		        		  }
		        		  break;
		        	  }
		          }
			 }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret ;
	}

	public int IDeviceTransmit(byte[] writeDataBuff, int writeLen,byte[] readDataBuff, int[] readLen){
		return 0;
	}

	
	/**
	 * Tag is ignored. obj becomes the Handler that receives DK.CARD_STATUS messages with arg1
	 * DK.CARD_ABSENT or DK.CARD_PRESENT and arg2 -1; a null obj turns those messages off, and a
	 * non-Handler object throws ClassCastException.
	 */
	public int IDeviceIctl(String Tag,Object obj){
		mHandle = (Handler)obj;
		return 0;
	}	
	
	/**
	 * Stops the reader thread's loop, then closes both streams when they were given and both pipe
	 * ends, and disconnects and closes the Bluetooth LE link if one was made.
	 */
	public void releaseReource(){
		if (mreadThread != null) {
			mreadThread.cancel();
		}
		try {
			if (mmInStream != null) {
				mmInStream.close();
				mmOutStream.close();
			}
			pipeIn.close();
			pipeOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mBLE != null) {
			mBLE.disconnect();
			mBLE.close();
		}
	}
	
}
