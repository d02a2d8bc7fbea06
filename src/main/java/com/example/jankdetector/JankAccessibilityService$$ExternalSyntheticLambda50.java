package com.example.jankdetector;

/**
 * Runnable that holds a service, a string, five ints and a trailing boolean, all fixed at
 * construction and forwarded when run.
 */
public final /* synthetic */ class JankAccessibilityService$$ExternalSyntheticLambda50 implements Runnable {
    public final /* synthetic */ JankAccessibilityService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ boolean f$7;

    public /* synthetic */ JankAccessibilityService$$ExternalSyntheticLambda50(JankAccessibilityService jankAccessibilityService, String str, int i, int i2, int i3, int i4, int i5, boolean z) {
        this.f$0 = jankAccessibilityService;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
        this.f$5 = i4;
        this.f$6 = i5;
        this.f$7 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The boolean stays last, matching the constructor. The five same-typed ints must keep
        // their order, because a swap would compile without error.
        JankAccessibilityService.$r8$lambda$ydFto6EpqSi2kE7o0iwTxl2QsCk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
