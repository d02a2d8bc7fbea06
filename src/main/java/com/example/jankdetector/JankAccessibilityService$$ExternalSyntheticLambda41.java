package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and five ints, fixed at construction, and forwards them
 * in the same order when run.
 */
public final /* synthetic */ class JankAccessibilityService$$ExternalSyntheticLambda41 implements Runnable {
    public final /* synthetic */ JankAccessibilityService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;

    public /* synthetic */ JankAccessibilityService$$ExternalSyntheticLambda41(JankAccessibilityService jankAccessibilityService, String str, int i, int i2, int i3, int i4, int i5) {
        this.f$0 = jankAccessibilityService;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
        this.f$5 = i4;
        this.f$6 = i5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The five ints share one type, so a change in order here compiles but passes values to
        // the wrong parameters without any error.
        JankAccessibilityService.$r8$lambda$sLvx6DNIAGe_x5JNazwbX9OzY2g(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
