package com.landanex.android.utils;

import com.landanex.android.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the messages picked for a multi-forward from ChatDetailActivity to ForwardActivity, since
 * a batch of messages does not fit in intent extras.
 */
public class ForwardDataHolder {

    private static final ForwardDataHolder INSTANCE = new ForwardDataHolder();

    private final List<ChatMessage> messages = new ArrayList<>();

    private ForwardDataHolder() {
    }

    public static ForwardDataHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void setMessages(List<ChatMessage> list) {
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
    }

    /**
     * Never null: an empty list when nothing is held.
     */
    public synchronized List<ChatMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void clear() {
        messages.clear();
    }
}
