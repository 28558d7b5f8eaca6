/*
 * Static audio helper; noiseReduction takes a byte array, a length and an int parameter.
 */
package com.garbenor.videolive.audio;

public class AudioHelper {
    
    public static void noiseReduction(byte []data,int length,int threadhole){

    }
	
}
