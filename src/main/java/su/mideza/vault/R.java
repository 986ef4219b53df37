package su.mideza.vault;

public final class R {

    private R() {}
}
