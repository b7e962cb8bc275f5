package com.jalrivik.tv;

public final class R {
    private R() {}
}
