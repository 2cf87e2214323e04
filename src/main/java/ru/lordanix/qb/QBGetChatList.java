/*
 * Loads every chat dialog of the current user from QuickBlox on a background thread, stores the
 * dialogs through ChatCache, and makes sure each chat partner is known to UserCache. Dialogs are
 * fetched page by page and turned into Chat objects. The QuickBlox ids of private-chat partners
 * and group participants that are missing from UserCache are collected and fetched from QuickBlox.
 * Each user found there is then looked up on the app's own API and added to the cache, and private
 * chats whose partner QuickBlox did not return are marked deleted. The result sits in a field read
 * through getChats, which is null if dialog or user loading failed.
 */
package ru.lordanix.qb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatParticipant;
import ru.lordanix.model.User;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.UserResponse;

public class QBGetChatList extends AsyncTask<Void, Void, Void> {
    /**
     * Page size used for both the dialog requests and the user requests.
     */
    private static final int RECORDS_PER_PAGE = 25;
    private static final String TAG = QBGetChatList.class.getSimpleName();

    private Activity context;
    /**
     * Result of doInBackground. It stays null if loading dialogs fails and is reset to null if
     * loading users fails, so callers must check it.
     */
    private List<Chat> chats;

    public QBGetChatList(Activity context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null list means a QuickBlox request failed, and then nothing is cached or returned.
        List<QBDialog> list = loadDialogs();
        if (list != null) {
            QBUser selfUser = ChatService.getInstance().getCurrentUser(context);
            // saveDialogList turns the dialogs into Chat objects relative to the current user, and
            // the rest of the method works on this list.
            chats = ChatCache.getInstance().saveDialogList(list, selfUser);

            // A set, so a user shared by several chats is requested only once.
            Set<Integer> uniqueUserIds = new HashSet<>();
            UserCache userCache = UserCache.getInstance();
            for (Chat chat : chats) {
                // Deleted chats are skipped, so their users are neither fetched nor used later for
                // pruning.
                if (!chat.isDeleted) {
                    // Private chats hold the partner id directly and group chats hold a
                    // participant list; other chat types are ignored.
                    if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                        User user = userCache.getQBloxUser(chat.qbloxUserId);
                        if (user == null)
                            uniqueUserIds.add(chat.qbloxUserId);
                    } else if (chat.chatType == QBDialogType.GROUP.getCode() && chat.participants != null && !chat.participants.isEmpty()) {
                        for (ChatParticipant item : chat.participants) {
                            User user = userCache.getQBloxUser(item.qbloxUserId);
                            if (user == null)
                                uniqueUserIds.add(item.qbloxUserId);
                        }
                    }
                }
            }
            if (!uniqueUserIds.isEmpty()) {
                // Null means the QuickBlox request failed; loadUsers has already set chats to
                // null, and UserCache is left untouched.
                List<QBUser> users = loadUsers(uniqueUserIds);
                if (users != null) {
                    List<User> unknownUsers = new ArrayList<>();
                    for (QBUser qbUser : users) {
                        // Removing every id QuickBlox returned leaves only ids with no QuickBlox
                        // user in the set, and those are used below to mark chats deleted.
                        uniqueUserIds.remove(qbUser.getId());
                        try {
                            // Blocking call, which is allowed here because it runs on the task's
                            // background thread; the app's own profile for this QuickBlox id fills
                            // the User.
                            UserResponse serviceUser = RestClient.getApiService().getUserByQBIdSync(qbUser.getId());
                            User user = new User();
                            user.userId = serviceUser.userId;
                            user.phoneNumber = serviceUser.phoneNumber;
                            user.userName = serviceUser.userName;
                            user.avatarId = serviceUser.avatarId;
                            user.quickbloxId = serviceUser.quickbloxId;
                            user.status = serviceUser.status;
                            user.translateLocale = serviceUser.translateLocale;
                            user.lastRequestAt = serviceUser.lastRequestAt;
                            user.isAdmin = serviceUser.isAdmin;
                            user.isInContactList = false;
                            user.isExist = true;
                            unknownUsers.add(user);
                        } catch (RetrofitError re) {
                            Response response = re.getResponse();
                            // A 500 from the app server still yields a minimal User built from
                            // QuickBlox data, with the phone number as the name. Any other error
                            // skips the user, who is then neither cached nor counted as missing.
                            if (response != null && response.getStatus() == 500) {
                                User user = new User();
                                user.phoneNumber = qbUser.getPhone();
                                user.userName = qbUser.getPhone();
                                user.quickbloxId = qbUser.getId();
                                user.isInContactList = false;
                                user.isExist = true;
                                unknownUsers.add(user);
                            }
                        }
                    }
                    // Удаляем "левые" чаты (чаты с пользователями, которых не существует)
                    if (!uniqueUserIds.isEmpty()) {
                        // The iterator lets chats be dropped from the returned list while walking
                        // it. Only non-deleted private chats are checked, so group chats with
                        // missing participants stay.
                        Iterator<Chat> iterator = chats.iterator();
                        while (iterator.hasNext()) {
                            Chat chat = iterator.next();
                            if (!chat.isDeleted && chat.chatType == QBDialogType.PRIVATE.getCode() && uniqueUserIds.contains(chat.qbloxUserId)) {
                                chat.isDeleted = true;
                                // Persists the deleted flag through ChatCache before the chat is
                                // removed from the returned list.
                                ChatCache.getInstance().updateChat(chat);
                                iterator.remove();
                            }
                        }
                    }
                    // Adds the users built on both the success path and the 500 path.
                    userCache.addUnknownUsers(unknownUsers);
                }
            }
        }
        return null;
    }

    /**
     * Pages with skip and limit: with 25 per page the requests skip 0, 25, 50 and so on until a
     * page comes back empty, so one extra empty request always ends the loop. Returns null on the
     * first QuickBlox error and drops any pages already read.
     */
    private List<QBDialog> loadDialogs() {
        List<QBDialog> list = new ArrayList<>();
        QBRequestGetBuilder builder = new QBRequestGetBuilder();
        ArrayList<QBDialog> listCurrent;
        builder.setPagesLimit(RECORDS_PER_PAGE);
        int page = 0;
        do {
            // page++ is a post-increment, so the first request skips 0 records.
            builder.setPagesSkip(page++ * RECORDS_PER_PAGE);
            try {
                listCurrent = QBChatService.getChatDialogs(null, builder, (Bundle) null);
                list.addAll(listCurrent);
            } catch (QBResponseException e) {
                return null;
            }
        } while (!listCurrent.isEmpty());
        return list;
    }

    /**
     * Fetches QuickBlox users for the given ids in pages of 25 numbered 1, 2, 3 and so on, and
     * stops at the first empty page. On error it clears chats and returns null, so doInBackground
     * ends with no result.
     */
    private List<QBUser> loadUsers(Collection<Integer> ids) {
        List<QBUser> list = new ArrayList<>();
        QBPagedRequestBuilder qbPagedRequestBuilder = new QBPagedRequestBuilder();
        ArrayList<QBUser> listCurrent;
        qbPagedRequestBuilder.setPerPage(RECORDS_PER_PAGE);
        // Counting starts at page 1 here, while loadDialogs counts skipped records from 0.
        int page = 1;
        do {
            qbPagedRequestBuilder.setPage(page++);
            try {
                listCurrent = QBUsers.getUsersByIDs(ids, qbPagedRequestBuilder, (Bundle) null);
                list.addAll(listCurrent);
            } catch (QBResponseException e) {
                chats = null;
                return null;
            }
        } while (!listCurrent.isEmpty());
        return list;
    }

    /**
     * Meant to be read after doInBackground has finished. Being protected, it is visible only to
     * subclasses and to classes in the same package.
     */
    protected List<Chat> getChats() {
        return chats;
    }
}
