package com.zalmerix.tls.record;

import java.io.IOException;

/** 
 * This exception is thrown when the read failed at end of stream.
 */
public class EOSException extends IOException {

}//end class
