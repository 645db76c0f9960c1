package expo.modules.voltbunavvoice;

public final class R {
    private R() {}
}
