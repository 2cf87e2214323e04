// Stand-in for the QuickBlox SDK: the chat connection (login, logout, managers, roster) and the dialog/history requests.
package com.quickblox.chat;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

/** While logged in, a background thread polls the user's event stream on the backend; events reach the listeners on the main thread. */
public class QBChatService {
    private static final QBChatService INSTANCE = new QBChatService();
    private static final Type MESSAGES = new TypeToken<ArrayList<QBChatMessage>>() {}.getType();

    final QBPrivateChatManager privateChatManager = new QBPrivateChatManager();
    final QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private final QBRoster roster = new QBRoster();
    private final QBMessageStatusesManager messageStatusesManager = new QBMessageStatusesManager();
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private volatile QBUser user;
    private volatile boolean loggedIn;
    /** Changed by every login and logout; a poller of an older one stops. */
    private volatile int generation;

    public static QBChatService getInstance() {
        return INSTANCE;
    }

    static QBChatService connected() throws SmackException.NotConnectedException {
        if (!INSTANCE.loggedIn) {
            throw new SmackException.NotConnectedException();
        }
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The logged-in user, null before login. */
    public QBUser getUser() {
        return user;
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return loggedIn ? privateChatManager : null;
    }

    public QBGroupChatManager getGroupChatManager() {
        return loggedIn ? groupChatManager : null;
    }

    public QBRoster getRoster() {
        return loggedIn ? roster : null;
    }

    public QBMessageStatusesManager getMessageStatusesManager() {
        return messageStatusesManager;
    }

    /** authenticated(null, false) after login; connectionClosed() on logout; connectionClosedOnError(e) and reconnectionSuccessful() when the backend is lost and found again. */
    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /** Logs in user (id and password); then callback.onSuccess(). */
    public void login(final QBUser user, final QBEntityCallback callback) {
        final int gen = ++generation;
        QBHttp.async(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                connect(user);
                return null;
            }
        }, new QBEntityCallbackImpl<Object>() {
            @Override
            public void onSuccess() {
                if (gen != generation) {
                    return;
                }
                QBChatService.this.user = user;
                loggedIn = true;
                poll(gen);
                for (ConnectionListener l : connectionListeners) {
                    l.authenticated(null, false);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(List<String> errors) {
                if (callback != null) {
                    callback.onError(errors);
                }
            }
        }, false);
    }

    /** Ends the chat session at once: chats and rooms are dropped, listeners get connectionClosed() on this thread. */
    public void logout() {
        generation++;
        boolean was = loggedIn;
        loggedIn = false;
        user = null;
        privateChatManager.chats.clear();
        for (QBGroupChat room : groupChatManager.rooms.values()) {
            room.joined = false;
        }
        groupChatManager.rooms.clear();
        roster.entries.clear();
        if (was) {
            send("/chat/logout", new JsonObject(), null, null);
            for (ConnectionListener l : connectionListeners) {
                l.connectionClosed();
            }
        }
    }

    /** On a worker thread: a new chat session token and the roster with presences. */
    private void connect(QBUser user) throws QBResponseException {
        JsonObject login = new JsonObject();
        login.addProperty("id", user.getId());
        login.addProperty("password", user.getPassword());
        QBHttp.token = QBHttp.<JsonObject>call("POST", "/chat/login", login, JsonObject.class).get("token").getAsString();
        for (QBPresence p : QBHttp.<QBPresence[]>call("GET", "/chat/roster", null, QBPresence[].class)) {
            roster.entries.put(p.getUserId(), p);
        }
    }

    private void poll(final int gen) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean lost = false;
                while (gen == generation) {
                    try {
                        if (lost) {
                            connect(user);
                            lost = false;
                            state(gen, true, null);
                        }
                        final JsonArray events = QBHttp.call("GET", "/chat/events?wait=10000", null, JsonArray.class);
                        QBHttp.post(new Runnable() {
                            @Override
                            public void run() {
                                for (JsonElement e : events) {
                                    if (gen == generation) {
                                        dispatch(e.getAsJsonObject());
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (!lost && gen == generation) {
                            lost = true;
                            state(gen, false, e);
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }, "QBChatPoller").start();
    }

    private void state(final int gen, final boolean up, final Exception error) {
        QBHttp.post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation) {
                    return;
                }
                loggedIn = up;
                for (ConnectionListener l : connectionListeners) {
                    if (up) {
                        l.reconnectionSuccessful();
                    } else {
                        l.connectionClosedOnError(error);
                    }
                }
            }
        });
    }

    private void dispatch(JsonObject event) {
        String type = event.get("type").getAsString();
        String room = event.has("room_jid") ? event.get("room_jid").getAsString() : null;
        QBGroupChat group = room != null ? groupChatManager.rooms.get(room) : null;
        if ("message".equals(type)) {
            QBChatMessage message = QBHttp.GSON.fromJson(event.get("message"), QBChatMessage.class);
            if (room == null) {
                boolean mine = user.getId().equals(message.getSenderId());
                privateChatManager.incoming(mine ? message.getRecipientId() : message.getSenderId()).deliver(message);
            } else if (group != null && group.joined) {
                group.deliver(message);
            }
        } else if ("typing".equals(type)) {
            int from = event.get("user_id").getAsInt();
            QBChat chat = room != null ? group : privateChatManager.chats.get(from);
            if (chat != null) {
                chat.typing(from, event.get("typing").getAsBoolean());
            }
        } else if ("presence".equals(type)) {
            roster.update(QBHttp.GSON.fromJson(event.get("presence"), QBPresence.class));
        } else {
            messageStatusesManager.fire("read".equals(type), event.get("message_id").getAsString(),
                    event.get("dialog_id").getAsString(), event.get("user_id").getAsInt());
        }
    }

    /** Posts a stanza after the ones before it; if it carries a message that fails, the chat's listeners get processError. */
    void send(final String path, final JsonObject stanza, final QBChat chat, final QBChatMessage message) {
        QBHttp.EXEC.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    QBHttp.call("POST", path, stanza, JsonObject.class);
                } catch (final QBResponseException e) {
                    if (chat != null) {
                        QBHttp.post(new Runnable() {
                            @Override
                            public void run() {
                                chat.fail(new QBChatException(e.getMessage()), message);
                            }
                        });
                    }
                }
            }
        });
    }

    /** The current user's dialogs of that type (null: all), newest message first; [] past the end. */
    public static ArrayList<QBDialog> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder, Bundle params) throws QBResponseException {
        // params is ignored by this stub and is never filled, whereas the QuickBlox SDK puts extra
        // response data into the Bundle it is given.
        return QBHttp.call("GET", "/dialogs?type=" + (type != null ? type.getCode() : "") + builder.toQuery(), null,
                new TypeToken<ArrayList<QBDialog>>() {}.getType());
    }

    public static ArrayList<QBChatMessage> getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder, Bundle params) throws QBResponseException {
        // As with getChatDialogs, params is ignored here and stays as the caller passed it, unlike
        // the SDK, which fills it with response data.
        return QBHttp.call("GET", "/dialogs/" + dialog.getDialogId() + "/messages?" + builder.toQuery(), null, MESSAGES);
    }

    public static void getDialogMessages(final QBDialog dialog, final QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        QBHttp.async(new Callable<ArrayList<QBChatMessage>>() {
            @Override
            public ArrayList<QBChatMessage> call() throws Exception {
                return getDialogMessages(dialog, builder, (Bundle) null);
            }
        }, callback, true);
    }
}
