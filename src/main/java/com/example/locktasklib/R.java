package com.example.locktasklib;

public final class R {
    private R() {}
}
