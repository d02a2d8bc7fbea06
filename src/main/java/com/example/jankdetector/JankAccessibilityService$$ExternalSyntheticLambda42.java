package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and four ints, fixed at construction, and forwards them
 * unchanged when run.
 */
public final /* synthetic */ class JankAccessibilityService$$ExternalSyntheticLambda42 implements Runnable {
    public final /* synthetic */ JankAccessibilityService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ JankAccessibilityService$$ExternalSyntheticLambda42(JankAccessibilityService jankAccessibilityService, String str, int i, int i2, int i3, int i4) {
        this.f$0 = jankAccessibilityService;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
        this.f$5 = i4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The order must match the target parameters exactly. Swapping two of the int arguments
        // would compile and silently pass wrong values.
        JankAccessibilityService.$r8$lambda$CtS5_YS_PL5FsUp6zcJn4F1YI2A(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
