package ru.lordanix.fragment.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.lordanix.AddressBook;
import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.main.AddContactActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.adapter.UsersAdapter;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.favourites.FavoritesFragment;
import ru.lordanix.model.User;
import ru.lordanix.service.ContactsSyncService;
import ru.lordanix.utils.Prefs;
import stubserver.StubServer;

/** Jobs 21-27 run as a user would: the app's screens on the stub server, the device's address book filled by the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJobsTest {
    private AddressBook book;
    private String myPhone, bobPhone, carolPhone;
    private int bobQbId;
    private ActivityController<MainActivity> mainController;

    /** Me and Bob registered (Bob with a status and an avatar); my address book: Bob, and four numbers nobody registered. */
    @Before
    public void setUp() throws Exception {
        StubServer server = Stub.start();
        UserCache.getInstance().clearAll();
        ChatCache.getInstance().clearAll();
        String n = String.format("%07d", System.nanoTime() % 10000000);
        myPhone = "+7999" + n;
        int myQbId = Stub.qbSignUp(myPhone.substring(1));
        QBUser me = new QBUser(myPhone.substring(1), myPhone.substring(1));
        me.setId(myQbId);
        me.setPhone(myPhone);
        Prefs prefs = Prefs.with(RuntimeEnvironment.getApplication(), true);
        prefs.save(Prefs.TOKEN, server.addUser(myPhone, "Me", myQbId));
        prefs.saveUser(me);
        prefs.apply();

        bobPhone = "+7888" + n;
        bobQbId = Stub.qbSignUp(bobPhone.substring(1));
        String bobToken = server.addUser(bobPhone, "Bob", bobQbId);
        Stub.http("PUT", "/api/v1/users/me", "user[status]=Hello&user[avatar_id]=anim_101_preview.png", "Authorization: Token " + bobToken);

        carolPhone = "+7777" + n;
        book = AddressBook.install();
        book.add("Bob", "+7 888 " + n.substring(0, 3) + "-" + n.substring(3), Phone.TYPE_MOBILE);
        book.add("Carol", carolPhone, Phone.TYPE_HOME);
        book.add("Dave", "+7666" + n, Phone.TYPE_WORK);
        book.add("Olga", "+7555" + n, Phone.TYPE_OTHER);
        book.add("Eve", "+7444" + n, Phone.TYPE_CUSTOM);
    }

    @After
    public void tearDown() {
        Stub.stop();
    }

    /** Job 21 and the label mapping: the sync that MainActivity starts sends the book, keeps the answer, refreshes both tabs. */
    @Test
    public void syncKeepsAnswerAndRefreshesTabs() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.tab_bar_container_contacts).performClick();
        ListView contacts = list(fragment(main, ContactsFragment.class));
        ListView favourites = list(fragment(main, FavoritesFragment.class));
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals(0, favourites.getAdapter().getCount());

        sync();
        User bob = UserCache.getInstance().findUserByPhone(bobPhone);
        assertTrue(bob.isExist && bob.isInContactList && bob.isFavourite);
        assertEquals(bobQbId, bob.quickbloxId);
        assertEquals("Hello", bob.status);
        assertEquals(User.PhoneLabel.MOBILE.getValue(), bob.phoneLabel);
        User carol = UserCache.getInstance().findUserByPhone(carolPhone);
        assertFalse(carol.isExist || carol.isFavourite);
        assertEquals(User.PhoneLabel.HOME.getValue(), carol.phoneLabel);
        assertEquals(User.PhoneLabel.WORK.getValue(), UserCache.getInstance().findUserByPhone("+7666" + myPhone.substring(5)).phoneLabel);
        assertEquals(User.PhoneLabel.OTHER.getValue(), UserCache.getInstance().findUserByPhone("+7555" + myPhone.substring(5)).phoneLabel);
        assertNull(UserCache.getInstance().findUserByPhone("+7444" + myPhone.substring(5)));

        assertEquals(1 + 4 * 2, contacts.getAdapter().getCount());
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("Bob", ((User) favourites.getAdapter().getItem(0)).userName);

        bob.isFavourite = false;
        UserCache.getInstance().updateUser(bob);
        mainController.pause().resume();
        sync();
        assertFalse(UserCache.getInstance().findUserByPhone(bobPhone).isFavourite);
        assertEquals(0, favourites.getAdapter().getCount());
    }

    /** Job 22: grouped list with pinned headers and my number first; the filter; a tap opens details; + opens add contact. */
    @Test
    public void contactsTab() throws Exception {
        MainActivity main = startMain();
        sync();
        main.findViewById(R.id.tab_bar_container_contacts).performClick();
        ContactsFragment tab = fragment(main, ContactsFragment.class);
        ListView list = list(tab);
        UsersAdapter adapter = (UsersAdapter) list.getAdapter();
        assertEquals(main.getString(R.string.fragment_contacts_your_phone) + " " + myPhone, rowText(list, 0));
        String[] rows = {"B", "Bob", "C", "Carol", "D", "Dave", "O", "Olga"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], rowText(list, i + 1));
            assertEquals(i % 2 == 0, adapter.isItemViewTypePinned(adapter.getItemViewType(i + 1)));
        }

        TextView search = (TextView) tab.getView().findViewById(R.id.search_edit);
        search.setText("CA");
        assertEquals(3, adapter.getCount());
        assertEquals("Carol", rowText(list, 2));
        search.setText("");
        assertEquals(9, adapter.getCount());

        list.performItemClick(null, 2, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bobPhone, ((User) details.getParcelableExtra("user")).phoneNumber);
        tab.getView().findViewById(R.id.navigation_bar_right_icon).performClick();
        assertEquals(AddContactActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    /** Runs the address-book sync that the activity started, as the device would, and delivers its broadcast. */
    private void sync() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ContactsSyncService.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildIntentService(ContactsSyncService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list_view);
    }

    private static String rowText(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        TextView text = (TextView) row.findViewById(adapter.getItemViewType(position) == 0 ? R.id.header_text : R.id.user_name);
        return text.getText().toString();
    }
}
