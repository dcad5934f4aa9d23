/*
 * Stand-in for the device's "checkcpu" native library (libcheckcpu.so): the natives of
 * tv.ip.myheart.core.CheckCpu, built for the host by build/native.sh. It is not part of the
 * app's main code.
 *
 * getcpufamily() reports the family this library was compiled for, in the numbering MyHeartJni
 * reads (1 ARM, 2 X86, 3 MIPS, 4 ARM64, 5 X86_64, 6 MIPS64). The engine ships builds for ARM,
 * ARM64 and the x86 family only (MyHeartJni: no x86_64 library), so on an x86_64 host the x86
 * family is reported and build/native.sh builds the x86-family engine (libmyheart-x86.so) for it.
 * getcpufeatures() reads the real feature bits of the host CPU (hwcap on Arm, cpuid on x86).
 */
#include <jni.h>

#if defined(__aarch64__) || defined(__arm__)
#include <sys/auxv.h>
#include <string.h>
#endif
#if defined(__i386__) || defined(__x86_64__)
#include <cpuid.h>
#endif

JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_CheckCpu_getcpufamily(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
#if defined(__aarch64__)
    return 4;
#elif defined(__arm__)
    return 1;
#elif defined(__i386__) || defined(__x86_64__)
    return 2;
#elif defined(__mips__) && defined(__LP64__)
    return 6;
#elif defined(__mips__)
    return 3;
#else
    return 0;
#endif
}

JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_CheckCpu_getcpufeatures(JNIEnv *env, jobject thiz)
{
    jint features = 0;
    (void) env; (void) thiz;
#if defined(__aarch64__)
    unsigned long hw = getauxval(AT_HWCAP);
    if (hw & (1UL << 0)) features |= 1;   /* FP */
    if (hw & (1UL << 1)) features |= 2;   /* ASIMD */
    if (hw & (1UL << 3)) features |= 4;   /* AES */
#elif defined(__arm__)
    unsigned long hw = getauxval(AT_HWCAP);
    const char *platform = (const char *) getauxval(AT_PLATFORM);
    if (platform != NULL && (strncmp(platform, "v7", 2) == 0 || strncmp(platform, "v8", 2) == 0))
        features |= 1;                    /* ARMv7 */
    if (hw & (1UL << 13)) features |= 2;  /* VFPv3 */
    if (hw & (1UL << 12)) features |= 4;  /* NEON */
#elif defined(__i386__) || defined(__x86_64__)
    unsigned int a, b, c, d;
    if (__get_cpuid(1, &a, &b, &c, &d)) {
        if (c & (1U << 9))  features |= 1; /* SSSE3 */
        if (c & (1U << 23)) features |= 2; /* POPCNT */
        if (c & (1U << 22)) features |= 4; /* MOVBE */
    }
#endif
    return features;
}
