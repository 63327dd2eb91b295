/*
 * Tests private messaging between two accounts by logging in and out through LoginHelper on one
 * app, since each login also connects the user to the chat service. Messages are sent from the
 * conversation screen that ChatManager.startPrivateChat opens, or from the square's chat activity.
 * Results are checked in the message list adapter, in the partner's session list and in the
 * server's im_messages table. threadsIn checks that no thread is still running code of the sending
 * class after a send. The blocking test blocks as the partner, tries to send as the blocked user,
 * then unblocks from the blocked list and sends again.
 */
package cn.qualelor.cartoon.ui.message;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.threadsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.listener.BlacklistListener;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.login.LoginHelper;
import cn.qualelor.cartoon.ui.newsquare.ZpBlockedList;
import cn.qualelor.cartoon.ui.newsquare.ZpConversationImlibActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Private chat through the IM stand-in and the local API server: a text sent in a conversation
 * shows in it and in the partner's conversation list; a blank text is not sent; a user the partner
 * blocked cannot send until the partner unblocks him from the blocked list.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    /** Logs in; the login connects the user to the chat service (AppContext.reportDevice). */
    private static void login(String account, String password) throws InterruptedException {
        // Logs in with area code 86. idle lets the login reply and the chat connection finish
        // before the assertion.
        new LoginHelper().loginWithArea(RuntimeEnvironment.application, account, password, "86", false);
        idle(3000);
        assertTrue(AppContext.getInstance().isUserLogged());
    }

    /** The conversation screen that the personal home's "private message" opens. */
    private static ZpNewSessionPageActivity openChat(String userId, String nickname) throws InterruptedException {
        // A bare FragmentActivity launches the chat. startPrivateChat only starts an intent, which
        // is captured here and built into the conversation screen.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new ChatManager().startPrivateChat(home, userId, nickname, "", 0);
        idle(2000);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("the chat did not open", intent);
        // The conversation's partner travels as the targetId query parameter of the intent's data
        // URI.
        assertEquals(userId, intent.getData().getQueryParameter("targetId"));
        ZpNewSessionPageActivity chat = Robolectric.buildActivity(ZpNewSessionPageActivity.class, intent).setup().get();
        idle(1500);
        return chat;
    }

    private static void send(ZpNewSessionPageActivity chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(android.R.id.edit)).setText(text);
        // The conversation screen uses the platform ids edit and button1 for its input and send
        // button. idle gives the send time to reach the server and the list.
        chat.findViewById(android.R.id.button1).performClick();
        idle(2500);
    }

    /** True while a thread still runs code of that class (its callbacks among it). */
    private static ListView messages(ZpNewSessionPageActivity chat) {
        // android.R.id.list holds the conversation's message rows.
        return (ListView) chat.findViewById(android.R.id.list);
    }

    @Test
    public void sentTextShowsInTheConversationAndInThePartnersList() throws Exception {
        login("reader01", "reader123");
        ZpNewSessionPageActivity chat = openChat("1002", "画师阿木");
        assertEquals("画师阿木", ((TextView) chat.findViewById(R.id.title_txt)).getText().toString());

        // Text made only of spaces counts as blank, so nothing is added to the list.
        send(chat, "   ");
        assertEquals(0, messages(chat).getAdapter().getCount());

        send(chat, "你好，想约稿");
        assertEquals(1, messages(chat).getAdapter().getCount());
        // The user's own messages are shown with the 我： prefix before the text.
        assertEquals("我：你好，想约稿", ((TextView) messages(chat).getAdapter().getView(0, null, messages(chat))).getText().toString());

        // After switching to the partner's account, the session list must show the sender's
        // nickname, the last text and one unread message.
        login("author01", "author123");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NewSquareMessageFragment sessions = new NewSquareMessageFragment();
        // commitNow attaches the fragment synchronously, so getView is available once idle has
        // run.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sessions).commitNow();
        idle(3000);
        RecyclerView list = (RecyclerView) sessions.getView().findViewById(R.id.session_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("小读者", ((TextView) row.findViewById(R.id.session_name)).getText().toString());
        assertEquals("你好，想约稿", ((TextView) row.findViewById(R.id.session_content)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.session_unread)).getText().toString());
    }

    @Test
    public void aSentTextLeavesNoThreadBehind() throws Exception {
        login("reader01", "reader123");
        send(openChat("1002", "画师阿木"), "你好");
        // threadsIn lists live threads that are running MyConversationFragment code. An empty
        // result means the send's background work has ended.
        assertTrue(threadsIn(MyConversationFragment.class).isEmpty());
    }

    @Test
    public void aTextSentFromTheSquaresChatLeavesNoThreadBehind() throws Exception {
        login("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, ZpConversationImlibActivity.class).putExtra("userid", "1002");
        ZpConversationImlibActivity chat = Robolectric.buildActivity(ZpConversationImlibActivity.class, intent).setup().get();
        idle(1500);
        ((EditText) chat.findViewById(R.id.editText)).setText("你好");
        chat.findViewById(R.id.b_sen).performClick();
        idle(2500);
        // A single row in im_messages shows that exactly one send reached the server.
        assertEquals(1, ApiServer.store().table("im_messages").size());
        assertTrue(threadsIn(ZpConversationImlibActivity.class).isEmpty());
    }

    @Test
    public void theSquaresChatSendsTheCheckedTextAndNotWhatIsTypedWhileTheCheckRuns() throws Exception {
        login("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, ZpConversationImlibActivity.class).putExtra("userid", "1002");
        ZpConversationImlibActivity chat = Robolectric.buildActivity(ZpConversationImlibActivity.class, intent).setup().get();
        idle(1500);
        EditText input = (EditText) chat.findViewById(R.id.editText);
        // the check takes its time: a read of the input off the main thread waits till he types on
        final CountDownLatch typedOn = new CountDownLatch(1);
        // A worker thread that reads the input through toString waits on typedOn, so it only sees
        // the text after the append and would send 你好，在吗. Only text captured on the main thread at
        // the click yields 你好.
        input.setEditableFactory(new Editable.Factory() {
            @Override
            public Editable newEditable(CharSequence source) {
                return new SpannableStringBuilder(source) {
                    @Override
                    public String toString() {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            try {
                                // The five-second limit keeps the test from hanging if the latch
                                // is never released.
                                typedOn.await(5, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                throw new AssertionError(e);
                            }
                        }
                        return super.toString();
                    }
                };
            }
        });
        input.setText("你好");
        chat.findViewById(R.id.b_sen).performClick();
        input.append("，在吗");
        // Releases any waiting reader only after the extra text is in the input.
        typedOn.countDown();
        idle(2500);
        // The stored message must be the text as it was at the click.
        assertEquals("你好", ApiServer.store().table("im_messages").get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void blockedUserCannotSendUntilUnblockedFromTheBlockedList() throws Exception {
        login("author01", "author123");
        // A one-element array lets the anonymous listener pass its result back to the test.
        final boolean[] blocked = { false };
        new ChatManager(new BlacklistListener() {
            @Override
            public void onBlacklistStatus(boolean received) {
                // received being false means messages from that user are no longer accepted, so
                // blocked becomes true.
                blocked[0] = !received;
            }
        }).addToBlacklist("1001", RuntimeEnvironment.application);
        idle(1500);
        assertTrue(blocked[0]);

        login("reader01", "reader123");
        ZpNewSessionPageActivity chat = openChat("1002", "画师阿木");
        send(chat, "在吗");
        // Nothing shows on screen and nothing is stored on the server, so the block stops the send
        // itself.
        assertEquals(0, messages(chat).getAdapter().getCount());
        assertEquals(0, ApiServer.store().table("im_messages").size());

        login("author01", "author123");
        ZpBlockedList blockedList = Robolectric.buildActivity(ZpBlockedList.class).setup().get();
        idle(3000);
        RecyclerView rows = (RecyclerView) blockedList.findViewById(R.id.recyclerview);
        // reader01 is the only row in author01's blocked list.
        assertEquals(1, rows.getAdapter().getItemCount());
        // Removing a user asks for confirmation first. idle(300) lets the dialog appear before it
        // is read.
        rows.getChildAt(0).findViewById(R.id.blocked_remove).performClick();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.btn_sure).performClick();
        idle(1500);
        assertEquals(0, rows.getAdapter().getItemCount());
        // Once the list is empty, the tip layout is shown in its place.
        assertEquals(View.VISIBLE, blockedList.findViewById(R.id.tip_layout).getVisibility());

        login("reader01", "reader123");
        chat = openChat("1002", "画师阿木");
        send(chat, "在吗");
        // The same text now appears, so it was the block that had stopped it, not the text.
        assertEquals(1, messages(chat).getAdapter().getCount());
    }
}
