package com.veldavan.pelsafen.base;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/** The face SDK's shared record of the behaviour-log hashes the validate requests carried. */
public final class HandlerThreadPool {
    public static final Collection<String> result_image_frame_hash = new CopyOnWriteArrayList<>();
}
