/*
 * Picks and loads the native engine library for the device's CPU once, in a static initializer
 * that runs when the class is first loaded. The CPU family and feature bit mask come from
 * CheckCpu, whose own native code must link first. Families 1 (ARM), 2 (x86) and 4 (ARM64) attempt
 * a library load, while families 3, 5, 6 and any other value set loadFailed to 1 without trying.
 * The static fields abi and loadFailed record the outcome for other code to inspect.
 */
package tv.ip.myheart;

import android.util.Log;

import tv.ip.myheart.core.CheckCpu;

/**
 * MyHeartJni : load correct Libmyheart library according to the CPU ABI.
 *
 */
public class MyHeartJni {

	public MyHeartJni(){
		// Each construction replaces the shared instance, so it always refers to the most recently
		// created object.
		instance = this;
	}
    
	public static MyHeartJni instance;
        
	/**
	 * Starts at 0 and is only ever set to 1, never reset, once a check or a library load fails.
	 */
	public static int loadFailed = 0;
	/**
	 * Stays UNKNOWN for family 0, for unlisted families and for ARM without the ARMv7 bit.
	 */
	public static String abi = "UNKNOWN";

	static {

        /** Check which version of CPU ABI to load for. */
        int cpu_family = 0;
        int cpu_features = 0;
        
        // If CheckCpu cannot link, cpu_family stays 0, and the final else branch then marks the
        // load as failed.
        try {
	        CheckCpu checkcpu = new CheckCpu();
	        cpu_family = checkcpu.getcpufamily();
	        cpu_features = checkcpu.getcpufeatures();
        } catch (UnsatisfiedLinkError e) {
 			 Log.e("MyHeartJni","native library is missing // re-install the application...");
             e.printStackTrace();
             loadFailed = 1;
        }
        catch (Exception e) {
 			 Log.e("MyHeartJni","problem loading checkcpu.so?");
             e.printStackTrace();
             loadFailed = 1;
        }        
        
        if (1 == cpu_family) { // ARM
 			Log.i("MyHeartJni", "CPU feature: " + cpu_features);

 			// Bits 1, 2 and 4 of the mask name different features for each family, as the log
 			// texts show; for example, features 5 on ARM logs ARMv7 and NEON.
 			if ((cpu_features & 1) != 0)
 				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");

 			if ((cpu_features & 2) != 0)
 				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");

 			if ((cpu_features & 4) != 0)
 				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");

         try {
     			if ((cpu_features & 1) != 0) {

     				// NEON is only considered once the ARMv7 bit is set, so features 5 loads
     				// myheart-v7a-neon and features 1 loads myheart-v7a.
     				if ((cpu_features & 4) != 0) {
     					System.loadLibrary("myheart-v7a-neon");
     					Log.d("MyHeartJni","loadLibrary: myheart-v7a-neon");
     					abi = "ARMv7a-neon";
     				} else {
     					System.loadLibrary("myheart-v7a");
     					Log.d("MyHeartJni","loadLibrary: myheart-v7a");
     					abi = "ARMv7a";
     				}
     			} else {
     	 			Log.e("MyHeartJni", "Not armv7a");
     			}
     			
    		} catch (UnsatisfiedLinkError e) {
     			 Log.e("MyHeartJni","native library is missing // re-install the application...");
                 e.printStackTrace();
                 loadFailed = 1;
            }
            catch (Exception e) {
     			 Log.e("MyHeartJni","problem loading arm myheart?");
                 e.printStackTrace();
                 loadFailed = 1;
            }
         
        } else if (2 == cpu_family) { // X86
			Log.i("MyHeartJni", "CPU feature: " + cpu_features);
			
			if ((cpu_features & 1) != 0)
				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");

			if ((cpu_features & 2) != 0)
				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");

			if ((cpu_features & 4) != 0)
				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");
			
			// abi is set before the load attempt, so it reads X86 even when loading fails.
			abi = "X86";
        	try {
				System.loadLibrary("myheart-x86");  
			} catch (UnsatisfiedLinkError e) {
	   			 // Failures in the x86 branch are logged at info level under a different tag from
	   			 // the rest of the class.
	   			 Log.i("AmsipTask","native library is missing // re-install the application...");
	             e.printStackTrace();
	             loadFailed = 1;
	        }
	        catch (Exception e) {
	   			 Log.i("AmsipTask","problem loading x86 myheart?");
	             e.printStackTrace();
	             loadFailed = 1;
	        }
    
        } else if (3 == cpu_family) { // MIPS
			// No MIPS library is attempted; the family is only recorded and marked as failed.
			abi = "MIPS";
        	loadFailed = 1;
        } else if (4 == cpu_family) { // ARM64
 			Log.i("MyHeartJni", "CPU feature: " + cpu_features);

 			if ((cpu_features & 1) != 0)
 				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_ARM64_FEATURE_FP");

 			if ((cpu_features & 2) != 0)
 				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_ARM64_FEATURE_ASIMD");

 			if ((cpu_features & 4) != 0)
 				Log.i("MyHeartJni", "CPU feature: ANDROID_CPU_ARM64_FEATURE_AES");

         try {

     				// The ARM64 feature bits are only logged, and the single v8a library is loaded
     				// whatever they are.
     				abi = "ARMv8a";
     				System.loadLibrary("myheart-v8a");
     				Log.d("MyHeartJni","loadLibrary: myheart-v8a");
     			
    		} catch (UnsatisfiedLinkError e) {
     			 Log.e("MyHeartJni","native library is missing // re-install the application...");
                 e.printStackTrace();
                 loadFailed = 1;
            }
            catch (Exception e) {
     			 Log.e("MyHeartJni","problem loading arm myheart?");
                 e.printStackTrace();
                 loadFailed = 1;
            }
         
        } else if (5 == cpu_family) { // X86_64
			abi = "X86_64";
        	loadFailed = 1;
        } else if (6 == cpu_family) { // MIPS64
			abi = "MIPS64";
        	loadFailed = 1;
        }
        else {
			loadFailed = 1;
        }
        
	}
}
