package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and four ints, fixed at construction, and passes them
 * unchanged to the static method below when run.
 */
public final /* synthetic */ class JankAccessibilityService$$ExternalSyntheticLambda105 implements Runnable {
    public final /* synthetic */ JankAccessibilityService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ JankAccessibilityService$$ExternalSyntheticLambda105(JankAccessibilityService jankAccessibilityService, String str, int i, int i2, int i3, int i4) {
        this.f$0 = jankAccessibilityService;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
        this.f$5 = i4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments keep constructor order. The four ints share one type, so reordering them would
        // still compile but silently swap values.
        JankAccessibilityService.$r8$lambda$yNPfBqvf9rt1HLmCz9vHWmU043A(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
