package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and three ints, fixed at construction, and forwards them
 * unchanged to the static method when run.
 */
public final /* synthetic */ class JankAccessibilityService$$ExternalSyntheticLambda53 implements Runnable {
    public final /* synthetic */ JankAccessibilityService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ JankAccessibilityService$$ExternalSyntheticLambda53(JankAccessibilityService jankAccessibilityService, String str, int i, int i2, int i3) {
        this.f$0 = jankAccessibilityService;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The three ints share one type, so their order here must match the target signature or
        // values are silently swapped.
        JankAccessibilityService.$r8$lambda$JZzv21gbwYjaNjAwINNznsBOC8s(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
