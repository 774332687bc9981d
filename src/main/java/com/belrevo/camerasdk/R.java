package com.belrevo.camerasdk;

public final class R {
    private R() {}
}
