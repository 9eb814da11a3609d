/*
 * Encodes and decodes the byte frames exchanged with a wireless sensor. A frame starts with head
 * 0x69, then a two-byte length that the parser reads low byte first, then a message ID, and for
 * most IDs four sensor ID bytes; it ends with a check byte that is the XOR of all bytes before it.
 * receiveBufferJoin gathers incoming chunks in mBuf until the declared length is reached and
 * returns the whole frame. A caller can then pass that frame to analyseReceiveData, which checks
 * its length and XOR and either reports by toast or, for measurement uploads, returns the values.
 * The Set builders write an outgoing frame into mMessage and record its ID; mCheckDigitCnt is
 * scratch state that builders and parser both overwrite.
 */
package com.ew.mmad.bluetooth;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ew.mmad.R;
import com.ew.mmad.java.util.Util;

public class AnalyseReceiveData {
   private static final String TAG = "com.tobto.util/AnalyseReceiveData";
   private Context mContext;
	
   /**
    * Head byte of the frame being reassembled: taken from the first chunk's first byte, and -1
    * after initFrameData, so only a chunk starting with 0x69 opens a new frame.
    */
   private int mFrameHead;
   /**
    * Declared total length of the frame in mBuf, decoded once more than three bytes have arrived;
    * -1 after a reset.
    */
   private int mFrameLen;
   private int mFrameLenHigh;   
   private int mFrameLenLow;
   private int WIERLESS_SENSOR_ID = 0x45;
   private static final int FAILURE_FLAG = 0xf0;
   private static final int SUCCESS_FLAG = 0x0f;
   private static final int FRAME_DATA_FLAG = 0x0f;
   public static final int RECEIVE_FRAEMHEAD = 0X69;
   private static final int FRAEMHEAD_UPLOAD_MEASURE_SUCCESS = 0X69;
   
   private static final int SEND_FRAMEHEAD = 0X69;
   
   private static final int READ_SENSOR_TIME_CMD = 0x01;
   private static final int READ_SENSOR_ID_FW_CMD = 0x04;
   private static final int DOWNLOAD_SENSOR_ID_CMD = 0x03;
   private static final int SETTING_SENSOR_START_CMD = 1;
   private static final int UPLOAD_SENSOR_MEASURE_CMD = 5;
   private static final int SETTING_SENSOR_STOP_CMD = 2;
   private static final int INIT_SENSOR_CMD = 2;
   private static final int COMMUNICATION_CLOSE_CMD = 6;
   private static final int SETTING_SENSOR_TIME_CMD = 0;
   
   private static final int SETTING_SENSOR_CONTROL_ID = 0x10;
   private static final int READ_SENSOR_TIME_ID = 0x16;
   private static final int RESPONSE_ID = 0x30;
   private static final int RESPONSE_RESULT = 0;
   private static final int READ_SENSOR_ID_FW_ID = 0x23;
   private static final int INIT_SENSOR_ID = 0x21;
   private static final int UPLOAD_SENSOR_MEASURE_ID = 0x20;
   private static final int COMMUNICATION_CLOSE_ID = 0x40;
   private static final int TEST_ID = 0x50;
   private static final int DOWNLOAD_SENSOR_ID = 0x22;
   private static final int READ_CHECK_ID = 0x0f;
   
   
   private static final int TEST_STOP_FAILURE = 0xdd;   
   private static final int TEST_RECORD_FAILURE = 0xbb;
   private static final int PICTURE_RECORD_FAILURE = 0xff;
   private static final int PICTURE_RECORD_SUCCESS = 0xfe;
   private static final int TEST_START_RECORD = 0Xaa;
   private static final int TEST_STOP_SUCCESS = 0xcc;

   /**
    * Length tables hold {low, high} in the order the bytes go on the wire; the parser decodes them
    * as low + high*256, so {11, 0} is 11.
    */
   private static final int[] SETTING_SENSOR_START_PACKET_LEN = new int[] {11, 0};
   /**
    * Sent as bytes 1 and 2 of the upload request; it has the same value as the mattress upload
    * length, 0xdb + 7*256 = 2011, not the request's own ten bytes.
    */
   private static final int[] UPLOAD_MEASURE_PACKET_LEN = new int[] {0xdb, 7};
   private static final int[] RECEIVE_UPLOAD_MEASURE_PACKET_LEN_MATTRESS = new int[] {0xdb, 7};
   /**
    * 0x0d + 0*256 = 13 bytes: 10 header bytes, two readings and the check byte.
    */
   private static final int[] RECEIVE_UPLOAD_MEASURE_PACKET_LEN_OXYGEN = new int[] {0x0d, 0};
   /**
    * Item codes are matched against byte 9 of an upload frame and against the measureItemCode the
    * caller expects.
    */
   public static final int MEASURE_ITEM_CODE_MATTRESS = 0x00;
   public static final int MEASURE_ITEM_CODE_OXYGEN = 0x01;
   
   public static final int MEASURE_ITEM_CODE_ECG = 0x02;
   public static final int MEASURE_ITEM_CODE_PRESSURE = 0x03;
   
   /**
    * 0x4b + 6*256 = 75 + 1536 = 1611 bytes for an ECG upload.
    */
   private static final int[] RECEIVE_UPLOAD_MEASURE_PACKET_LEN_ECG = new int[] {0x4b, 6};
   
   private static final int[] RESPONSE_ID_PACKET_LEN = new int[] {11, 0};
   /**
    * Tables whose first entry is 0 are sent as bytes 1 and 2 in array order; the switch in
    * analyseReceiveData combines a RECEIVE_ table as [0]*10 + [1], which with a zero first entry
    * is just the second, e.g. {0, 17} gives 17.
    */
   private static final int[] READ_SENSOR_TIME_PACKET_LEN = new int[] {0, 5};
   private static final int[] RECEIVE_READ_SENSOR_TIME_PACKET_LEN = new int[] {0, 17};
   private static final int[] INIT_SENSOR_PACKET_LEN = new int[] {0, 9};
   private static final int[] RECEIVE_SENSOR_PACKET_LEN = new int[] {0, 10};
   private static final int[] DOWNLOAD_ID_PACKET_LEN = new int[] {0, 9};
   private static final int[] RECEIVE_DOWNLOAD_ID_PACKET_LEN = new int[] {0, 10};
   private static final int[] READ_ID_FW_PACKET_LEN = new int[] {0, 9};
   private static final int[] RECEIVE_READ_ID_FW_PACKET_LEN = new int[] {0, 22};
   private static final int[] COMMUNICATION_CLOSE_PACKET_LEN = new int[] {0, 9};
   private static final int[] RECEIVE_COMMUNICATION_CLOSE_PACKET_LEN = new int[] {0, 10};
   private static final int[] TEST_PACKET_LEN = new int[] {0, 10};
   private static final int[] RECEIVE_TEST_PACKET_LEN = new int[] {0, 10};
   private static final int MEASURE_ITEM_SHIFT = 0x00;
   private static final int MEASURE_ITEM_TEMPERATURE = 0x01;
   private static final int MEASURE_ITEM_AUSCULTATION = 0x02;
   private static final int MEASURE_ITEM_ACCELERATED = 0x03;
   private static final int MEASURE_ITEM_SPEED = 0x04;
   private static final int MEASURE_ITEM_SUPERSOUND = 0x05;
   private static final int MEASURE_ITEM_TURN_SPEED = 0x06;
   private static final int MEASURE_ITEM_NOISE = 0x07;
   /**
    * Used twice with the value 8: as the index of the return byte in received frames, and as the
    * payload byte of the upload request.
    */
   private static final int MEASURE_ITEM_CHECK_CODE = 0x08;
   
   private static final int DATA_TIMES = 20;
   private static final int DATA_MATRIX_LENGTH = 2000;
   
   private int []mDataMatrix[] = new int[40][DATA_MATRIX_LENGTH];
   
   private int byteTime[] = {0x34, 0x13, 0x12, 0x23, 0x04, 0x05, 0x13};  
   int WIERLESS_SENSOR_ID_Arr[] = {0x31,0x32,0x33,0x34};
   /**
    * Set by each builder except setReadSensorTimeFrame; the parser only logs it.
    */
   int SEND_COMMAND_ID;
   
   /**
    * Cap on a reassembled frame; a frame that would grow past 5000 bytes is dropped whole.
    */
   private static final int BUFFER_MAX_LENGTH = 5000;
   
	/**
	 * Last built outgoing frame, one char per frame element, since the String(int[], int, int)
	 * constructor treats each int as a code point.
	 */
	String mMessage;
	/**
	 * Running XOR: builders store the check byte they wrote here, and the parser rebuilds it from
	 * the received bytes before comparing.
	 */
	int mCheckDigitCnt;
	/**
	 * Payload of the last upload frame, bytes 10 up to the one before the check byte, each as 0 to
	 * 255.
	 */
	public int [] mReturnData;
	private int mDataMatrixIndex = 0;
	private  boolean mDataMatrixFlag = false;
	/**
	 * Reassembly buffer, filled from index 0; replaced by a new array on every reset.
	 */
	private byte [] mBuf = new byte[BUFFER_MAX_LENGTH];
	/**
	 * Bytes stored in mBuf so far for the current frame.
	 */
	private int   mFrameLengthCnt = 0;
	/**
	 * True from a chunk that starts with the head byte until the frame completes or is dropped.
	 */
	private boolean mNewFrameFlag = false;
	String mSensorIDStr;
	/**
	 * XOR that builders fold into their check byte in place of the four sensor ID bytes the frame
	 * carries.
	 */
	int mSensorIDXor;
	private Util util = new Util();
	private int exitCount = 0;
	public AnalyseReceiveData()
	{
	}

	/**
	 * Parses one complete frame and returns "" for everything except a verified upload of the
	 * expected item. For that case it returns "a,b" for oxygen and "ok" for mattress or ECG. Other
	 * frames end in toasts on context: a toast for a bad head, length or check byte, or for
	 * success on some IDs. Each length check runs before the bytes it guards are read, so a short
	 * array gives a toast and "" rather than an exception.
	 */
	public String analyseReceiveData(Context context, byte[] receivebyte,int measureItemCode)
	{
	   	String retStr = "";	   
	   	String strMeasure = "";
	    String strReturnTime = "";
    	int checkDigitCnt = -1;
    	String strFWVer = "";
    	int frameLenDefine = -1;
    	int returnValue = -1;
    	int[] returnTimeArr = new int[7];
       	int[] fwVerArr = new int[12];
 	   int measureItem = -1;
 	   Log.v(TAG, "receivestr = " + receivebyte);
 	   mContext = context;
            // A null or under-four-byte array skips everything and yields "".
            if(null  != receivebyte && receivebyte.length >= 4)
            {
            	int frameHead = receivebyte[0] & 0xff;
            	
            	int frameLenHigh = receivebyte[1] & 0xff;
                int frameLenLow  = receivebyte[2] & 0xff;
                // Little-endian: bytes 0x0d, 0x00 give 13, and 0xdb, 0x07 give 219 + 1792 = 2011.
                int frameLen    = frameLenHigh + frameLenLow*16*16;
                 
                Log.v(TAG, "FrameLen=" + frameLen);
                
                int messageID = receivebyte[3] & 0xff;
               	Log.v(TAG, "*****MessageID = " + messageID + ",SEND_COMMAND_ID = " + SEND_COMMAND_ID);
               	Log.v(TAG, "FrameHead=" +frameHead);
               	// Turned away only when both tests fail; an ID of 0x20 passes with any head byte,
               	// and a 0x69 head passes with any ID.
               	if(messageID != 0x20 && frameHead != 0x69)
               	{
	        
	        	    Toast.makeText(mContext, mContext.getString(R.string.framehead_error), Toast.LENGTH_LONG).show();
                    return retStr;
                }
                
                // ID 0x0f is handled on the header alone: no sensor ID, no check byte and no XOR
                // are read for it.
                if(messageID !=READ_CHECK_ID)
                {
                    // Every other ID carries sensor ID bytes 4 to 7 and a return byte at 8, so
                    // nine bytes is the floor.
                    if(!checkFrameLength(receivebyte, 9))
                    {
                        return retStr;
                    }
                    int sersorIDArr[] = new int[4];
                    sersorIDArr[0] =  (receivebyte[4] & 0xff);
                    sersorIDArr[1] =  (receivebyte[5] & 0xff);
                    sersorIDArr[2] =  (receivebyte[6] & 0xff);
                    sersorIDArr[3] =  (receivebyte[7] & 0xff);
                    Log.v(TAG, "SensorID = " + sersorIDArr[0]+sersorIDArr[1]+sersorIDArr[2]+sersorIDArr[3]);
                    // Byte 8 is folded into the check below; for uploads it is reassigned with the
                    // item code added.
                    returnValue  = receivebyte[8] & 0xff;
                    
                    Log.v(TAG, "***** returnValue = "+ returnValue + "*********");
                    
                    // These four IDs end right after the return byte, so the check byte sits at
                    // index 9.
                    if(messageID == DOWNLOAD_SENSOR_ID || messageID == INIT_SENSOR_ID || messageID == COMMUNICATION_CLOSE_ID || messageID == TEST_ID)
                    {
                        if(!checkFrameLength(receivebyte, 10))
                        {
                            return retStr;
                        }
   
               		    checkDigitCnt = receivebyte[9]& 0xff; 
               		Log.v(TAG, "CheckDigitCnt=" +checkDigitCnt); 
                    }	
                    else if(messageID == RESPONSE_ID || messageID == SETTING_SENSOR_CONTROL_ID)
                    {
                        // Response and setting-control frames have one more byte at 9 and the
                        // check byte at 10; only the response ID has a case in the switch that
                        // uses it.
                        if(!checkFrameLength(receivebyte, 11))
                        {
                            return retStr;
                        }
                    	
               		 	checkDigitCnt = receivebyte[10]& 0xff; 
               		  	
               		Log.v(TAG, "CheckDigitCnt=" +checkDigitCnt); 
                    }
                    else if(messageID == READ_SENSOR_TIME_ID)
                    {
                        // Seven time bytes at 9 to 15 and the check byte at 16 need 17 bytes.
                        if(!checkFrameLength(receivebyte, 17))
                        {
                            return retStr;
                        }
                    	returnTimeArr[0] =  (receivebyte[9] & 0xff);
                    	returnTimeArr[1] =  (receivebyte[10] & 0xff);
                    	returnTimeArr[2] =  (receivebyte[11] & 0xff);
                    	returnTimeArr[3] =  (receivebyte[12] & 0xff);
                    	returnTimeArr[4] =  (receivebyte[13] & 0xff);
                    	returnTimeArr[5] =  (receivebyte[14] & 0xff);
                    	returnTimeArr[6] =  (receivebyte[15] & 0xff);
                    	
                    	// Decimal values are joined with no separator, so bytes 20, 24, 1, 5
                    	// become "202415".
                    	strReturnTime = String.valueOf(receivebyte[9] & 0xff)+ String.valueOf(receivebyte[10] & 0xff)
         	      			   	+ String.valueOf(receivebyte[11]& 0xff) + String.valueOf(receivebyte[12]& 0xff)
         	      			   	+ String.valueOf(receivebyte[13]& 0xff) + String.valueOf(receivebyte[14]& 0xff)
         	      			   	+ String.valueOf(receivebyte[15]& 0xff);
                        
               		    checkDigitCnt = receivebyte[16]& 0xff; 
                    }                    
                    else if(messageID == READ_SENSOR_ID_FW_ID)
                    {
                        // Twelve bytes at 9 to 20 plus the check byte at 21 need 22 bytes.
                        if(!checkFrameLength(receivebyte, 22))
                        {
                            return retStr;
                        }

                    	fwVerArr[0] = receivebyte[9] & 0xff;
                    	fwVerArr[1] = receivebyte[10] & 0xff;
                    	fwVerArr[2] = receivebyte[11] & 0xff;
                    	fwVerArr[3] = receivebyte[12] & 0xff;
                    	fwVerArr[4] = receivebyte[13] & 0xff;
                    	fwVerArr[5] = receivebyte[14] & 0xff;
                    	fwVerArr[6] = receivebyte[15] & 0xff;
                    	
                    	fwVerArr[7] = receivebyte[16] & 0xff;
                    	fwVerArr[8] = receivebyte[17] & 0xff;
                    	fwVerArr[9] = receivebyte[18] & 0xff;
                    	fwVerArr[10] = receivebyte[19] & 0xff;
                    	fwVerArr[11] = receivebyte[20] & 0xff;
                    	
                        // Built like strReturnTime: decimals joined with no separator.
                        for(int m=0; m<fwVerArr.length;m++)
                        {
                        	strFWVer = strFWVer + String.valueOf(fwVerArr[m]); 
                        }
                    	
               		    checkDigitCnt = receivebyte[21]& 0xff; 
                    }
                    else if(messageID == UPLOAD_SENSOR_MEASURE_ID)
              		{
                        if(!checkFrameLength(receivebyte, 10))
                        {
                            return retStr;
                        }
                        // A mismatch with the caller's expected item drops the frame with a toast
                        // before any length or check test.
                        measureItem =receivebyte[9] & 0xff;
                        if(measureItem != measureItemCode)
                        {
                      	  	 Toast.makeText(mContext, mContext.getString(R.string.string_point_inspect_bluetooth_itemdiffer), Toast.LENGTH_LONG).show();
                      		return "";                      	  
                        }
                        
                        // 7*256 + 219 = 2011; the expected total length used for the checks below.
                        if(measureItem == MEASURE_ITEM_CODE_MATTRESS)
                            frameLenDefine = (RECEIVE_UPLOAD_MEASURE_PACKET_LEN_MATTRESS[1] & 0xff)*16*16 + (RECEIVE_UPLOAD_MEASURE_PACKET_LEN_MATTRESS[0] & 0xff);                       
			            else if(measureItem == MEASURE_ITEM_CODE_OXYGEN)
			            {
			                // 0*256 + 13 = 13, so the check byte is at index 12.
			                frameLenDefine = (RECEIVE_UPLOAD_MEASURE_PACKET_LEN_OXYGEN[1]& 0xff)*16*16 + (RECEIVE_UPLOAD_MEASURE_PACKET_LEN_OXYGEN[0] & 0xff); 
			                // Readings at 10 and 11 are read here, before the switch compares the
			                // declared length with 13.
			                if(!checkFrameLength(receivebyte, 12))
			                {
			                    return retStr;
			                }
			                
              		       // Two readings become "a,b", e.g. bytes 98 and 72 give "98,72".
              		       strMeasure = String.valueOf(receivebyte[10]& 0xff);
              		       strMeasure = strMeasure + "," + String.valueOf(receivebyte[11]& 0xff);
			            }
			            else if (measureItem == MEASURE_ITEM_CODE_ECG)
			            {
			            	// 6*256 + 75 = 1611.
			            	frameLenDefine = (RECEIVE_UPLOAD_MEASURE_PACKET_LEN_ECG[1]& 0xff)*16*16 + (RECEIVE_UPLOAD_MEASURE_PACKET_LEN_ECG[0] & 0xff); 			                
			            }
			            
               		    // & binds tighter than ^, so this is (byte 8) XOR item; folding the item
               		    // byte in here lets the common XOR below cover bytes 8 and 9.
               		    returnValue  = receivebyte[MEASURE_ITEM_CHECK_CODE] & 0xff^measureItem;
               		    
               		    // An item code with no branch above leaves frameLenDefine at -1 and ends
               		    // here; the upper bound stops the read of the check byte from running past
               		    // the array.
               		    if(frameLenDefine < 1 || frameLenDefine > receivebyte.length)
               		    {
               		        Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
               		        return retStr;
               		    }
               		    
             		    // The check byte is the last byte of a frame of the expected length.
             		    checkDigitCnt = receivebyte[frameLenDefine - 1]& 0xff;               		    
             		   Log.v(TAG, "******* xf measureItem = " + measureItem + ",returnValue=" + returnValue + ",checkDigitCnt=" + checkDigitCnt); 
              		}
                    
                    // Restarts the check from the header, the sensor ID and byte 8 (bytes 8 and 9
                    // for uploads); each case below XORs in its own payload before comparing with
                    // the received check byte.
                    mCheckDigitCnt = frameHead^frameLenHigh^frameLenLow^messageID^sersorIDArr[0]^sersorIDArr[1]^sersorIDArr[2]^sersorIDArr[3]^returnValue;            
                    
             		Log.v(TAG, "******* xf mCheckDigitCnt = " + mCheckDigitCnt); 
                      
                }


          		// ID 0x10 and any ID without a case fall through here and return "" with no
          		// further test.
          		switch(messageID)
          		{
  	      		case UPLOAD_SENSOR_MEASURE_ID:
  	      		{
  	      			Log.v(TAG, " **** frameLen:" + frameLen + ",frameLenDefine=" + frameLenDefine);
              		  	// The declared length must equal the item's expected length exactly, e.g.
              		  	// 13 for oxygen.
              		  	if(frameLen != frameLenDefine)
              	        {
              		  		Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
              		  		return retStr;
              	        }  		    
              		  	
              		    Log.v(TAG, "mCheckDigitCnt = " + mCheckDigitCnt);	

  
                        // Bytes 10 to frameLen-2 are frameLen - 11 values, e.g. 2 for a 13-byte
                        // oxygen frame.
                        mReturnData = new int[frameLen - 11];
                        
                        int m = 0,test = 0;
                        // XORs each payload byte into test, so the final check covers every byte
                        // before the check byte.
                        for(m=10; m<=frameLen-2;m++)
                        {
                        	mReturnData[m-10] = receivebyte[m] & 0xff;
                        	
                        	if(m==10)
                        		test = receivebyte[m] & 0xff;
                        	else
                        	test = test^(receivebyte[m] & 0xff);
                        }                        

                        // Adds the payload to the header XOR; for oxygen this is 0x69^13^0^0x20^ID
                        // bytes^byte8^1^byte10^byte11.
                        mCheckDigitCnt = mCheckDigitCnt^test;
                        Log.v(TAG, "checkDigitCnt = " + checkDigitCnt + ",mCheckDigitCnt = " + mCheckDigitCnt+",test="+test);	
                        // A frame whose check byte does not match is dropped, with a toast.
                        if(!judgeCheckDigit(checkDigitCnt, mCheckDigitCnt))
                        {
                            return retStr;
                        }
                        // Only reached once the check byte matches; retStr keeps its "" default
                        // for any other item.
                        if(measureItem == MEASURE_ITEM_CODE_OXYGEN)
                        {
                            retStr = strMeasure;
                        }
                        else if(measureItem == MEASURE_ITEM_CODE_ECG)
                        {
                            retStr = "ok";//ecg
                        }
                        else if(measureItem == MEASURE_ITEM_CODE_MATTRESS)
                        {
                            retStr = "ok";//mat
                        }
	      		}
	      		break;

  	      		case DOWNLOAD_SENSOR_ID:
  	      		{
  	      			// Expected length 10; the check byte comparison decides whether the success
  	      			// toast is shown.
  	      			frameLenDefine  = RECEIVE_DOWNLOAD_ID_PACKET_LEN[0]*10 + RECEIVE_DOWNLOAD_ID_PACKET_LEN[1]; 
    	      		  if(frameLen != frameLenDefine)
    	  	      	  {
    	  		    	Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
    	  	 	        return retStr;
    	  		      }
    	      		  if(judgeCheckDigit(checkDigitCnt, mCheckDigitCnt))
    	      		  {
    	      			Toast.makeText(mContext, mContext.getString(R.string.download_id_success), Toast.LENGTH_LONG).show();
    	      		  }   
    	      		  
  	      		}
  	      		break;
  	      		
  	      		// Reached with none of the checks above, because the parsing block skipped this
  	      		// ID.
  	      		case READ_CHECK_ID:
  	      		{
					Toast.makeText(mContext, mContext.getString(R.string.read_time_success), Toast.LENGTH_LONG).show();
					Log.v(TAG, "*******&&&&&& READ_CHECK_ID = " + READ_CHECK_ID);
  	      		}
  	      		break;
  	      		case TEST_ID:
  	      		{
  	    	      	// Only the check byte is compared, with a toast on mismatch; the return byte
  	    	      	// is not read here.
  	    	      	judgeCheckDigit(checkDigitCnt, mCheckDigitCnt);
  	      			
  	      		}
  	      		break;
  	      		case COMMUNICATION_CLOSE_ID:
  	      		{
    	      		 // Only the check byte is compared before the toast; the declared length is
    	      		 // not tested in this case.
    	      		 frameLenDefine = RECEIVE_COMMUNICATION_CLOSE_PACKET_LEN[0]*10 + RECEIVE_COMMUNICATION_CLOSE_PACKET_LEN[1]; 
    	      		  
    	      		  if(judgeCheckDigit(checkDigitCnt, mCheckDigitCnt))
    	      		  {
    	      			Toast.makeText(mContext, mContext.getString(R.string.comm_close_success), Toast.LENGTH_LONG).show();
    	      		  }  
    	      		  
  	      		}
  	      		break;
  	      		case RESPONSE_ID:
  	      		{
  	      			// The response's own length, little-endian like the header: {11, 0} = 11.
  	      			frameLenDefine = (RESPONSE_ID_PACKET_LEN[1] & 0xff)*16*16 + (RESPONSE_ID_PACKET_LEN[0] & 0xff);
    	      		if(frameLen != frameLenDefine)
    	  	      	{
    	  		    	Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
    	  	 	        return retStr;
    	  		    }
    	      		// Byte 9 is the response's extra byte, so it joins the XOR before the
    	      		// comparison.
    	      		mCheckDigitCnt = mCheckDigitCnt^(receivebyte[9]&0xff);
    	      		
           		    if(judgeCheckDigit(checkDigitCnt, mCheckDigitCnt))
           		    {
           		    	 // A matching response shows a toast only when byte 9 is 0.
           		    	 if(receivebyte[9] == 0)
           		    	 {
           		    		Toast.makeText(mContext, mContext.getString(R.string.return_response) + strReturnTime, Toast.LENGTH_LONG).show();
           		    	 }
          		    }
           		 
  	      		}
  	      		break;
  	      		
  	      		case READ_SENSOR_TIME_ID:
  	      		{
  	      			// Expected length 17: header, sensor ID, return byte, seven time bytes and the
  	      			// check byte.
  	      			frameLenDefine = RECEIVE_READ_SENSOR_TIME_PACKET_LEN[0]*10 + RECEIVE_READ_SENSOR_TIME_PACKET_LEN[1];
    	      		  if(frameLen != frameLenDefine)
    	  	      	  {
    	  		    	Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
    	  	 	        return retStr;
    	  		      }
    	      		  
    	      		  // Folds all seven time bytes into the check before it is compared.
    	      		  mCheckDigitCnt = mCheckDigitCnt^returnTimeArr[0]^returnTimeArr[1]^returnTimeArr[2]^returnTimeArr[3]^returnTimeArr[4]^returnTimeArr[5]^returnTimeArr[6];
             		  if(judgeCheckDigit(checkDigitCnt, mCheckDigitCnt))
             		  {
             		  	Toast.makeText(mContext, mContext.getString(R.string.return_timedate) + strReturnTime, Toast.LENGTH_LONG).show();
            		  }
  	      		}
  	      		break;
      	      	case INIT_SENSOR_ID:
      	      	{
  	      			// Expected length 10; only a length or check mismatch produces a toast.
  	      			frameLenDefine = RECEIVE_SENSOR_PACKET_LEN[0]*10 + RECEIVE_SENSOR_PACKET_LEN[1];
    	      		if(frameLen != frameLenDefine)
    	  	      	{
    	  		    	Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
    	  	 	        return retStr;
    	  		    }
    	      		judgeCheckDigit(checkDigitCnt, mCheckDigitCnt);
      	      	}
      	      	break;
  	      		case READ_SENSOR_ID_FW_ID:
  	      		{
  	      			frameLenDefine = RECEIVE_READ_ID_FW_PACKET_LEN[0]*10 + RECEIVE_READ_ID_FW_PACKET_LEN[1];
    	      		// Folds all twelve version bytes into the check before it is compared.
    	      		for(int i=0; i<fwVerArr.length;i++)
                    {
                    	mCheckDigitCnt = mCheckDigitCnt^fwVerArr[i]; 
                    }
    	      		if(judgeCheckDigit(checkDigitCnt, mCheckDigitCnt))
             		  {
             		  	Toast.makeText(mContext, mContext.getString(R.string.return_fwver) + strFWVer, Toast.LENGTH_LONG).show();
             		  	
            		  }  		    
  	      		}
  	      		break;
          		
          		}
           
            
            	  
            }
	        // "" on every path but a verified upload of the expected item.
	        return retStr;
	}
	
	  
	/**
	 * False with a toast when the frame is shorter than minLength, so callers can return before
	 * indexing past its end.
	 */
	private boolean checkFrameLength(byte[] frame, int minLength)
	{
		if(frame.length < minLength)
		{
			Toast.makeText(mContext, mContext.getString(R.string.framelen_error), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Compares the received check byte with the computed one and toasts on a mismatch; any value
	 * works, not just 0 to 255.
	 */
	public boolean judgeCheckDigit(int returncheckdigit, int countcheckdigit)
	{
		boolean result = true;
		if(returncheckdigit != countcheckdigit)
		{
			Toast.makeText(mContext, mContext.getString(R.string.checkdigit_error), Toast.LENGTH_LONG).show();			
			result = false;
		}
		else
			result = true;
		return result;
	}
	
	/**
	 * Maps a return byte to 1, 0 or -1 and toasts on most outcomes; the value means different
	 * things per ID.
	 */
	public int judgeReturnValue(int returnvalue, int messageID)
	{	
		int result = 1;

		// For a test frame only 0xaa gives 1; 0xbb, 0xcc and 0xdd each toast and give -1, and any
		// other byte falls to the generic check below.
		if(messageID == TEST_ID)
		{
			if(returnvalue == TEST_START_RECORD)
			{
	        	Toast.makeText(mContext, mContext.getString(R.string.test_record_start), Toast.LENGTH_LONG).show();
	        	return result;
			}
			else if(returnvalue == TEST_RECORD_FAILURE)
			{
				Toast.makeText(mContext, mContext.getString(R.string.test_record_failure), Toast.LENGTH_LONG).show();
				return -1;
			}
			else if(returnvalue == TEST_STOP_SUCCESS)
			{
				Toast.makeText(mContext, mContext.getString(R.string.test_stop_success), Toast.LENGTH_LONG).show();
				return -1;
			}
			else if(returnvalue == TEST_STOP_FAILURE)
			{
				Toast.makeText(mContext, mContext.getString(R.string.test_stop_failure), Toast.LENGTH_LONG).show();
				return -1;
			}
		}
		// For ID 0x21, 0xfe toasts and keeps result at 1, 0xff toasts and gives -1, and any other
		// byte gives -1 with no toast.
		if(messageID == INIT_SENSOR_ID)
		{
			if(returnvalue == PICTURE_RECORD_SUCCESS)
			{
	        	Toast.makeText(mContext, mContext.getString(R.string.picture_shoot_success), Toast.LENGTH_LONG).show();
			}
			else if (returnvalue == PICTURE_RECORD_FAILURE)
			{
				Toast.makeText(mContext, mContext.getString(R.string.picture_shoot_failure), Toast.LENGTH_LONG).show();
				return -1;
			}
			else
				return -1;
		}
		else
	    {
		    // Generic result: 0x0f gives 1 silently, 0xf0 gives 0 and any other byte gives -1,
		    // each of the last two with a toast.
		    if(returnvalue == SUCCESS_FLAG)
		    	result =1;
		    else if(returnvalue == FAILURE_FLAG)
		    {
		    	Toast.makeText(mContext, mContext.getString(R.string.return_failure), Toast.LENGTH_LONG).show();
		    	result = 0;
		    }
		    else
		    {
		    	Toast.makeText(mContext, mContext.getString(R.string.return_error), Toast.LENGTH_LONG).show();
			   result =-1;
		    }
	    }
			    
	    return result;
	    
	}

	/**
	 * Builds an 11-element setting frame: head, length {11, 0}, ID 0x10, four sensor ID bytes,
	 * 0x0f, cmdid and the check byte.
	 */
	public void SetSettingFrameCreate(int cmdid)
	{
		int [] Frame = new int[SETTING_SENSOR_START_PACKET_LEN[0]];
		// Uses mSensorIDXor where the frame carries the four ID bytes, so the check equals the XOR
		// of the other ten elements only when mSensorIDXor equals the XOR of
		// WIERLESS_SENSOR_ID_Arr.
		mCheckDigitCnt = SEND_FRAMEHEAD^SETTING_SENSOR_START_PACKET_LEN[0]^SETTING_SENSOR_START_PACKET_LEN[1]^SETTING_SENSOR_CONTROL_ID^
				            (mSensorIDXor)^ SUCCESS_FLAG^cmdid;
		 Log.v(TAG, "******* xf 1016 checkDigitCnt =" + mCheckDigitCnt);
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = SETTING_SENSOR_START_PACKET_LEN[0];
		Frame[2] = SETTING_SENSOR_START_PACKET_LEN[1];
		Frame[3] = SETTING_SENSOR_CONTROL_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = SUCCESS_FLAG;
		Frame[9] = cmdid;
		
		Frame[10] = mCheckDigitCnt;
		// Stores the frame for sending; nothing is returned.
		mMessage = new String(Frame,0, SETTING_SENSOR_START_PACKET_LEN[0]);
		SEND_COMMAND_ID = cmdid;
	}
	
	/**
	 * Builds and returns a five-element read-time request: head, the two length entries, ID 0x16
	 * and the check byte; it carries no sensor ID and sets no shared fields but mCheckDigitCnt.
	 */
	public String setReadSensorTimeFrame()
	{
		String messageStr = "";
		
		int [] Frame = new int[READ_SENSOR_TIME_PACKET_LEN[1]];
		Log.v(TAG, "468 setReadSensorTimeFrame ()");
		// 0x69 ^ 0 ^ 5 ^ 0x16 = 0x7a, so the fifth element is 0x7a.
		mCheckDigitCnt = SEND_FRAMEHEAD^READ_SENSOR_TIME_PACKET_LEN[0]^READ_SENSOR_TIME_PACKET_LEN[1]^READ_SENSOR_TIME_ID;
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = READ_SENSOR_TIME_PACKET_LEN[0];
		Frame[2] = READ_SENSOR_TIME_PACKET_LEN[1];
		Frame[3] = READ_SENSOR_TIME_ID;
		Frame[4] = mCheckDigitCnt;
		for(int i=0; i<Frame.length; i++)
		{
			int j = Frame[i]&0xff;
			Log.v(TAG, "setReadSensorTimeFrame Frame[" + i +"]=" + j);
		}		

		// Five chars, one per frame element.
		messageStr = new String(Frame,0, READ_SENSOR_TIME_PACKET_LEN[1]);
		return messageStr;
	}
	
	/**
	 * Builds a nine-element init frame: head, 0, 9, ID 0x21, four sensor ID bytes and the check
	 * byte.
	 */
	public void SetInitSensorFrame()
	{
		int [] Frame = new int[INIT_SENSOR_PACKET_LEN[1]];

		// As in the setting frame, mSensorIDXor stands in the XOR for the four ID bytes.
		mCheckDigitCnt = SEND_FRAMEHEAD^INIT_SENSOR_PACKET_LEN[0]^INIT_SENSOR_PACKET_LEN[1]^
				INIT_SENSOR_ID^(mSensorIDXor);
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = INIT_SENSOR_PACKET_LEN[0];
		Frame[2] = INIT_SENSOR_PACKET_LEN[1];
		Frame[3] = INIT_SENSOR_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = mCheckDigitCnt;

		 mMessage = new String(Frame,0, INIT_SENSOR_PACKET_LEN[1]);
		 SEND_COMMAND_ID = INIT_SENSOR_ID;
	}
	
	/**
	 * Same nine-element layout as the init frame, with ID 0x22.
	 */
	public void SetDownloadSensorIdFrame()
	{

		int [] Frame = new int[DOWNLOAD_ID_PACKET_LEN[1]];

		mCheckDigitCnt = SEND_FRAMEHEAD^DOWNLOAD_ID_PACKET_LEN[0]^DOWNLOAD_ID_PACKET_LEN[1]^DOWNLOAD_SENSOR_ID^(mSensorIDXor);
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = DOWNLOAD_ID_PACKET_LEN[0];
		Frame[2] = DOWNLOAD_ID_PACKET_LEN[1];
		Frame[3] = DOWNLOAD_SENSOR_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = mCheckDigitCnt;

		 mMessage = new String(Frame,0, DOWNLOAD_ID_PACKET_LEN[1]); 
		 SEND_COMMAND_ID = DOWNLOAD_SENSOR_ID;
	}
	
	/**
	 * Same nine-element layout, with ID 0x23; the reply is parsed as a 22-byte frame carrying
	 * twelve version bytes.
	 */
	public void SetReadSensorIdFwFrame()
	{

		int [] Frame = new int[READ_ID_FW_PACKET_LEN[1]];

		mCheckDigitCnt = SEND_FRAMEHEAD^READ_ID_FW_PACKET_LEN[0]^READ_ID_FW_PACKET_LEN[1]^READ_SENSOR_ID_FW_ID^(mSensorIDXor);
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = READ_ID_FW_PACKET_LEN[0];
		Frame[2] = READ_ID_FW_PACKET_LEN[1];
		Frame[3] = READ_SENSOR_ID_FW_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = mCheckDigitCnt;

		 mMessage = new String(Frame,0, READ_ID_FW_PACKET_LEN[1]);
		 SEND_COMMAND_ID = READ_SENSOR_ID_FW_ID;
	}
	
	/**
	 * The measure-item byte at index 8 is included in the check byte, which therefore sits at
	 * index 9, so the frame has ten bytes.
	 */
	public void SetUploadSensorMeasureFrame()
	{
		
		// Ten elements: header, sensor ID, the item byte and the check byte.
		int [] Frame = new int[10];
		
				// Covers every element but the check byte, with mSensorIDXor for the four ID bytes
				// and 8 for the item byte.
				mCheckDigitCnt = SEND_FRAMEHEAD^UPLOAD_MEASURE_PACKET_LEN[0]^UPLOAD_MEASURE_PACKET_LEN[1]^UPLOAD_SENSOR_MEASURE_ID^(mSensorIDXor)^MEASURE_ITEM_CHECK_CODE;
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = UPLOAD_MEASURE_PACKET_LEN[0];
		Frame[2] = UPLOAD_MEASURE_PACKET_LEN[1];
		Frame[3] = UPLOAD_SENSOR_MEASURE_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = MEASURE_ITEM_CHECK_CODE;
		Frame[9] = mCheckDigitCnt;

		 // Length taken from the array, not from the length table, because the table holds the
		 // reply's length.
		 mMessage = new String(Frame,0, Frame.length);
		 SEND_COMMAND_ID = UPLOAD_SENSOR_MEASURE_ID;
	}	
	
	/**
	 * Same nine-element layout, with ID 0x40.
	 */
	public void SetCommunicationCloseFrame()
	{

		int [] Frame = new int[COMMUNICATION_CLOSE_PACKET_LEN[1]];

		mCheckDigitCnt = SEND_FRAMEHEAD^COMMUNICATION_CLOSE_PACKET_LEN[0]^COMMUNICATION_CLOSE_PACKET_LEN[1]^COMMUNICATION_CLOSE_ID^mSensorIDXor;
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = COMMUNICATION_CLOSE_PACKET_LEN[0];
		Frame[2] = COMMUNICATION_CLOSE_PACKET_LEN[1];
		Frame[3] = COMMUNICATION_CLOSE_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = mCheckDigitCnt;

		 mMessage = new String(Frame,0, COMMUNICATION_CLOSE_PACKET_LEN[1]);
		 SEND_COMMAND_ID = COMMUNICATION_CLOSE_ID;
	}
	
	/**
	 * Ten elements: the nine-element layout plus a fixed 0xee byte before the check byte, with ID
	 * 0x50.
	 */
	public void SetTestFrame()
	{			
		int [] Frame = new int[TEST_PACKET_LEN[1]];
		
		// 0xee is part of the frame, so it is folded in here too.
		mCheckDigitCnt = SEND_FRAMEHEAD^TEST_PACKET_LEN[0]^TEST_PACKET_LEN[1]^TEST_ID^mSensorIDXor^0xee;
		Log.v(TAG, "checkDigitCnt =" + mCheckDigitCnt);
		
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = TEST_PACKET_LEN[0];
		Frame[2] = TEST_PACKET_LEN[1];
		Frame[3] = TEST_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		
		Frame[8] = 0xee;
		Frame[9] = mCheckDigitCnt;

		mMessage = new String(Frame,0, TEST_PACKET_LEN[1]);
		 SEND_COMMAND_ID = TEST_ID;
	}
	
	/**
	 * Feeds one received chunk of bufLen bytes into the reassembly state. It returns a copy of the
	 * frame once exactly its declared length has arrived, and null otherwise. Example: a 13-byte
	 * frame arriving as 8 + 5 bytes gives null, then the 13-byte frame. bufLen must not exceed
	 * inputBuf.length. A chunk that does not start with 0x69 while no frame is open is ignored.
	 */
	public byte[] receiveBufferJoin(Context context, byte[] inputBuf, int bufLen)
	{
		byte analyseBuf[] = null;

		// Copied so later changes to the caller's array cannot alter what is stored.
		byte mTemp[] = inputBuf.clone();
		

		 // Only the first chunk of a frame sets the head; later chunks are payload and keep the
		 // stored head.
		 if(bufLen > 0 && !mNewFrameFlag)
	     {
				mFrameHead = mTemp[0] & 0xff;
				Log.v(TAG, "frameHead = " + mFrameHead);
		 }

		 Log.v(TAG, "**** mNewFrameFlag = " + mNewFrameFlag + ",mFrameLengthCnt = " + mFrameLengthCnt + ",mFrameHead=" + mFrameHead);
		 // Both constants are 0x69, so this opens a frame whenever the stored head is 0x69.
		 if(mFrameHead == RECEIVE_FRAEMHEAD || mFrameHead == SEND_FRAMEHEAD)
		 {
			mNewFrameFlag = true;
			Log.v(TAG, "mNewFrameFlag = " + mNewFrameFlag);
		 }

                    
        if(mNewFrameFlag)
        {
        	// The byte count after this chunk, used both for the buffer cap and the length test.
        	int mFrameTemp = bufLen+mFrameLengthCnt;
        	
        	Log.v(TAG, "mFrameLengthCnt = " + mFrameLengthCnt + ",currentLen=" + mFrameTemp + ",mFrameLen = " + mFrameLen);
       		// Over the cap, the whole frame is dropped and the state reset.
       		if(mFrameTemp <= BUFFER_MAX_LENGTH )
       		{       
                for(int  i=0; i<bufLen; i++)         
                {
                  mBuf[mFrameLengthCnt+i] = mTemp[i];	
            		
                }    
                mFrameLengthCnt = mFrameLengthCnt + bufLen; 
                
                Log.v(TAG, "mFrameLengthCnt = " + mFrameLengthCnt);
                
                
         	    // Bytes 1 and 2 hold the length, so it is only decoded after more than three
         	    // bytes; until then the chunk is just stored.
         	    if(mFrameLengthCnt > 3)
         	    {
            	   
                  if(mFrameHead == RECEIVE_FRAEMHEAD)
                  {
                	  // Same little-endian decoding as the parser: mBuf[1] = 0x0d, mBuf[2] = 0
                	  // gives 13.
                	  mFrameLen = (mBuf[2] & 0xff) * 16 * 16 + (mBuf[1] & 0xff);
          
                  }

                  
                  // A chunk running past the declared length drops the partial frame and the extra
                  // bytes; nothing is carried into a next frame.
                  if(mFrameTemp > mFrameLen)
                  {
                	  initFrameData();
                	  return null;
                  }
                 
                  Log.v(TAG, "mFrameHead = " + mFrameHead + ",mFrameLen = " + mFrameLen + ",mFrameLengthCnt = " + mFrameLengthCnt);
                  // Exact length reached: copy out the frame and reset so the next chunk must
                  // start a new frame.
                  if(mFrameLen == mFrameLengthCnt)
                  {
                      analyseBuf = new byte[mFrameLengthCnt];
               
               
                      System.arraycopy(mBuf, 0, analyseBuf, 0, mFrameLengthCnt);
                      String meg = Util.bytesToString(analyseBuf, mFrameLengthCnt);
                      
                      Log.v(TAG, "**** mFrameLength = " + mFrameLengthCnt + ",meg =" + meg);                   
                      
                      initFrameData();
                  }

                }


		       }
       		  else
       		  {
       	    	// Reset on overflow; this call returns null.
       	    	initFrameData();
       		  }
                   
        }
         
        // Null while a frame is incomplete, dropped or not started.
        return analyseBuf;
    
	}

	
    /**
     * Clears the reassembly state so the next chunk whose first byte is 0x69 starts a fresh frame.
     */
    public void initFrameData()
    {
    	mNewFrameFlag = false;
    	mBuf = new byte[BUFFER_MAX_LENGTH];
		mFrameLengthCnt = 0;
		mFrameHead = -1;
		mFrameLen = -1;
    }
    
    
}
