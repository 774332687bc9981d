package com.belrevo.dvtunity;

public final class R {
    private R() {}
}
