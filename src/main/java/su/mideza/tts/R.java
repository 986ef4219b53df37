package su.mideza.tts;

public final class R {

    private R() {}
}
