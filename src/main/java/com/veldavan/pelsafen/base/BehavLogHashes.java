package com.veldavan.pelsafen.base;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/** The face SDK's shared record of the behaviour-log hashes the validate requests carried. */
public final class BehavLogHashes {
    public static final Collection<String> sent = new CopyOnWriteArrayList<>();
}
