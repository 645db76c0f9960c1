package expo.modules.googlepinbitmaps;

public final class R {
    private R() {}
}
