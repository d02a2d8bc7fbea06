package com.example.jankdetector;

/**
 * Runnable that holds a service, a string, an int, a boolean, then three more ints. The boolean
 * sits second among the values, not last.
 */
public final /* synthetic */ class JankAccessibilityService$$ExternalSyntheticLambda55 implements Runnable {
    public final /* synthetic */ JankAccessibilityService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;

    public /* synthetic */ JankAccessibilityService$$ExternalSyntheticLambda55(JankAccessibilityService jankAccessibilityService, String str, int i, boolean z, int i2, int i3, int i4) {
        this.f$0 = jankAccessibilityService;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = z;
        this.f$4 = i2;
        this.f$5 = i3;
        this.f$6 = i4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The forwarding order must match the constructor order. The three trailing ints share one
        // type, so swapping them compiles silently.
        JankAccessibilityService.$r8$lambda$es6IwNm1e0T2wIPAAQWe_6YvZUk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
