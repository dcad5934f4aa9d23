/*
 * Loads the native "checkcpu" library once, when the class is first initialised. The native
 * methods return plain integer codes that the caller maps to a CPU family and its features.
 */
package tv.ip.myheart.core;

/**
 * CheckCpu : asks the small native library "checkcpu" for the CPU family and its feature bits,
 * so that MyHeartJni can pick the matching myheart library.
 *
 * A missing library throws UnsatisfiedLinkError from the first <code>new CheckCpu()</code>.
 */
public class CheckCpu {

	static {
		System.loadLibrary("checkcpu");
	}

	/**
	 * @return CPU family: 1 ARM, 2 X86, 3 MIPS, 4 ARM64, 5 X86_64, 6 MIPS64, 0 unknown.
	 */
	public native int getcpufamily();

	/**
	 * @return Feature bits of the family (1, 2, 4), as MyHeartJni reads them.
	 */
	public native int getcpufeatures();
}
