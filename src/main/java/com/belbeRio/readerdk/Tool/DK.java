package com.belbeRio.readerdk.Tool;

/**
 * Status and error codes shared by the reader code. Groups sit in separate numeric ranges, so a
 * code's range shows its kind.
 */
public class DK {
	/**
	 * The only negative code here.
	 */
	public static final int PROTO_NOT_SUPPORT    = -1;
	/* error code */
	public static final int IFD_COMMUNICATION_ERROR  = 612;
	public static final int IFD_NOT_SUPPORTED  = 614;	
	/**
	 * Success is zero, so callers can test against 0.
	 */
	public static final int RETURN_SUCCESS = 0x0000;
	public static final int RETURN_ERROR   = 0xFF01;

	/* Card status */
	public static final int CARD_STATUS    = 0xE001;
	/**
	 * Sub-values reported under CARD_STATUS, not return codes.
	 */
	public static final int CARD_PRESENT   = 0x0001;
	public static final int CARD_UNKNOWN   = 0x0002;
	public static final int CARD_ABSENT    = 0x0003;

	/* Transfer error code */
	public static final int TRANS_RETURN_ERROR = 0xF001;
	//data has ready but is less than the length we expect
	public static final int NOMROEDATA      = 0xF003;
	//wait for data timeout
	public static final int TIMEOUT         = 0xF004;
	//card time out
	public static final int CARD_TIMEOUT    = 0xF005;
	/* Return error code */
	public static final int ERROR_LENGTH   = 0x6C80;
	/**
	 * Codes run upward from 0x6C80, with 0x6C84 to 0x6C86 unused.
	 */
	public static final int ERROR_CMDLENGTH= 0x6C81;
	public static final int UID_EXIST      = 0x6C82;
	public static final int UID_GEN_ERROR  = 0x6C83;
	public static final int FLASH_ERROR_ERASE   = 0x6C87;
	public static final int FLASH_ERROR_READ    = 0x6C88;
	public static final int FLASH_ERROR_WRITE   = 0x6C89;
	public static final int ERROR_SEED         =  0x6C8A;
	/* Error Detect */
	public static final int ERROR_RECEIVE_LRC   = 0xF0;
	
	//reader not supported
	public static final int READER_NOT_SUPPORT = 0xE003;
	 
	/* Transfer buffer size */
	public static final int BUFFER_NOT_ENOUGH = 0xF002;
}
