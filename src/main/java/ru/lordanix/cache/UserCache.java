/*
 * Holds users in SQLite through one Dao and in memory as cachedUserList, plus qbloxMap keyed by
 * QuickBlox id for users whose id is non-zero. Contact sync replaces all stored contact rows with
 * those from a DetectContactsResponse. It keeps isFavourite from a stored contact with the same
 * phone number and removes stored non-contact users whose number now appears. addUnknownUsers
 * appends users not already known by QuickBlox id or phone number. The list loads lazily, and each
 * change either reloads it or edits it and then calls usersUpdated to rebuild the map.
 */
package ru.lordanix.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lordanix.cache.dao.Dao;
import ru.lordanix.cache.dao.DaoManager;
import ru.lordanix.cache.db.DB;
import ru.lordanix.model.User;
import ru.lordanix.rest.service.responses.DetectContactsResponse;

public class UserCache {
    private static final String TAG = UserCache.class.getSimpleName();
    /**
     * Created when the class is first initialised, and the constructor opens the database through
     * DB.getInstance.
     */
    private static UserCache instance = new UserCache();

    private Dao<User> daoUser;
    /**
     * A null value means not loaded; the getters load it from the database on demand.
     */
    private List<User> cachedUserList;
    private Map<Integer, User> qbloxMap;

    public static UserCache getInstance() {
        return instance;
    }

    private UserCache() {
        daoUser = DaoManager.createDao(User.class, DB.getInstance().getDatabase());
        qbloxMap = new HashMap<>();
    }

    /**
     * Users with quickbloxId 0 are left out, so getQBloxUser(0) always returns null. When two
     * users share an id, the later one wins.
     */
    private void usersUpdated() {
        qbloxMap.clear();
        // main map
        if (cachedUserList != null && !cachedUserList.isEmpty()) {
            for (User user : cachedUserList) {
                if (user.quickbloxId != 0) {
                    qbloxMap.put(user.quickbloxId, user);
                }
            }
        }
    }

    /**
     * Reloads the whole table after saving, so the cache matches the database rather than just the
     * saved list.
     */
    public synchronized void saveUserList(List<User> userList) {
        daoUser.save(userList);
        cachedUserList = daoUser.load();
        usersUpdated();
    }

    /**
     * getUserList loads the cache when needed; only non-contact users go into unknownUserMap,
     * keyed by phone number.
     */
    public synchronized void saveUserList(DetectContactsResponse response) {
        Map<String, User> unknownUserMap = new HashMap<>();
        if (getUserList() != null && !cachedUserList.isEmpty()) {
            for (User user : cachedUserList) {
                if (!user.isInContactList) {
                    unknownUserMap.put(user.phoneNumber, user);
                }
            }
        }

        // for preserving isFavorite flag
        List<User> oldUserList = daoUser.load();
        Map<String, User> oldUserListMap = new HashMap<>();
        if (oldUserList != null && !oldUserList.isEmpty()) {
            for (User user : oldUserList) {
                if (user.isInContactList) {
                    oldUserListMap.put(user.phoneNumber, user);
                }
            }
        }

        // remove contacts from db
        daoUser.removeWhere("is_in_contacts=1", null);

        List<User> processedUserList = new ArrayList<>();

        if (response != null && response.contacts != null && !response.contacts.isEmpty()) {
            // already processed numbers
            Set<String> processedNumbers = new HashSet<>();

            for (DetectContactsResponse.Contact contact: response.contacts) {
                User user = new User();
                // Repeated phone numbers in the response are skipped, so the first contact with a
                // number wins.
                if (!processedNumbers.contains(contact.phoneNumber)) {
                    processedNumbers.add(contact.phoneNumber);

                    // mind contact data
                    user.isInContactList = true;
                    user.phoneNumber = contact.phoneNumber;
                    user.userName = contact.userName;
                    user.isExist = contact.isExists;
                    user.isMutual = contact.isMutual;
                    user.phoneLabel = User.PhoneLabel.fromLabel(contact.phoneLabel).getValue();

                    // Account fields and isFavourite are set only for contacts that exist and
                    // carry user data. The other contacts keep the defaults of a new User.
                    if (contact.isExists && contact.user != null) {
                        // mind found user data
                        DetectContactsResponse.User userData = contact.user;
                        user.userId = userData.id;
                        user.avatarId = userData.avatarId;
                        user.quickbloxId = userData.quickBloxId;
                        user.status = userData.status;
                        user.privacyLastSeen = userData.privacyLastSeen;
                        user.privacyAvatar = userData.privacyAvatar;
                        user.privacyStatus = userData.privacyStatus;
                        user.translateLocale = userData.translateLocale;
                        user.lastRequestAt = userData.lastRequestAt;
                        user.isAdmin = userData.isAdmin;
                        if (oldUserListMap.containsKey(user.phoneNumber)) {
                            // preserve isFavorite flag from the stored contact
                            user.isFavourite = oldUserListMap.get(user.phoneNumber).isFavourite;
                        } else {
                            // favorite by DEFAULT
                            user.isFavourite = true;
                        }
                    }
                    processedUserList.add(user);

                    // drop the stored unknown user with the same phone number
                    if (unknownUserMap.containsKey(user.phoneNumber)) {
                        // A stored non-contact user with this number is removed so the number is
                        // not stored twice.
                        daoUser.removeWhere("phone_number=?", new String[]{user.phoneNumber});
                    }
                }
            }
        }

        // save the compiled list
        saveUserList(processedUserList);
    }

    /**
     * Removes from the caller's list the entries already known and saves the rest.
     */
    public synchronized void addUnknownUsers(List<User> unknownUserList) {
        if (unknownUserList != null && !unknownUserList.isEmpty()) {
            Map<String, User> currentUnknownUsers = new HashMap<>();
            // Holds every cached user by phone number, contacts included, not only unknown ones.
            if (getUserList() != null && !cachedUserList.isEmpty()) {
                for (User user: cachedUserList) {
                    currentUnknownUsers.put(user.phoneNumber, user);
                }
            }

            // leave only NEW users
            for (Iterator<User> iterator = unknownUserList.iterator(); iterator.hasNext();) {
                User user = iterator.next();
                // A user with quickbloxId 0 never matches here, so only the phone-number check can
                // skip it.
                if (getQBloxUser(user.quickbloxId) != null) {
                    // already known by QuickBlox id
                    iterator.remove();
                } else {
                    // already cached by phone number
                    if (currentUnknownUsers.containsKey(user.phoneNumber)) {
                        iterator.remove();
                    }
                }
            }

            if (!unknownUserList.isEmpty()) {
                daoUser.save(unknownUserList);
                // Builds a new list instead of adding in place, so lists already returned by
                // getUserList are not changed.
                ArrayList<User> copy = new ArrayList<>(cachedUserList);
                copy.addAll(unknownUserList);
                cachedUserList = copy;
                usersUpdated();
            }
        }
    }

    public synchronized List<User> getUserList() {
        if (cachedUserList == null) {
            cachedUserList = daoUser.load();
            usersUpdated();
        }
        return cachedUserList;
    }

    /**
     * Loads the list and map first when the cache is empty.
     */
    public synchronized User getQBloxUser(int qbloxId) {
        if (cachedUserList == null) {
            cachedUserList = daoUser.load();
            usersUpdated();
        }
        return qbloxMap.get(qbloxId);
    }

    /**
     * Linear scan for the first cached user with an equal phone number; returns null when none
     * matches.
     */
    public User findUserByPhone(String phoneNumber) {
        User result = null;
        List<User> list = getUserList();
        for (User user : list) {
            if (user.phoneNumber.equals(phoneNumber)) {
                result = user;
                break;
            }
        }
        return result;
    }

    public synchronized void updateUser(User user) {
        // Updates the row by local id, then clears the cache so the next getter reloads.
        // usersUpdated here only empties the map.
        daoUser.update("id=" + String.valueOf(user.id), null, user);
        cachedUserList = null;
        usersUpdated();
    }

    /**
     * The cache is loaded before the save so that adding the new user keeps the other stored users
     * in memory.
     */
    public synchronized void createNewUser(User user) {
        if (cachedUserList == null) {
            cachedUserList = daoUser.load();
            usersUpdated();
        }
        daoUser.save(user);
        cachedUserList.add(user);
        usersUpdated();
    }

    /**
     * Removes every user row and resets the list and map.
     */
    public synchronized void clearAll() {
        daoUser.removeAll();
        cachedUserList = null;
        qbloxMap.clear();
    }
}
