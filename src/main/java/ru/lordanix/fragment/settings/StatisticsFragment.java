/*
 * Displays message and file traffic counters read from StatsManager, shown as counts or sizes,
 * along with the time of the last reset. initView reads each value and fills the views. The reset
 * button clears the counters and then calls initView again to show the values that remain. The
 * back button in the nav bar finishes the host activity.
 */
package ru.lordanix.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.stats.StatsManager;

public class StatisticsFragment extends AbsFragment implements View.OnClickListener {

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_statistics, container, false);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_statistics_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        initView(view);

        return view;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    private void initView(View view) {

        TextView tvMessagesSentCount = ButterKnife.findById(view, R.id.messages_sent);
        TextView tvMessagesSentBytes = ButterKnife.findById(view, R.id.messages_sent2);

        TextView tvFilesSent = ButterKnife.findById(view, R.id.files_sent);
        TextView tvFilesReceived = ButterKnife.findById(view, R.id.files_received);

        TextView tvMessagesReceivedCount = ButterKnife.findById(view, R.id.messages_received);
        TextView tvMessagesReceivedBytes = ButterKnife.findById(view, R.id.messages_received2);

        TextView tvTotalSent = ButterKnife.findById(view, R.id.total_sent);
        TextView tvTotalReceived = ButterKnife.findById(view, R.id.total_received);

        TextView tvLastReset = ButterKnife.findById(view, R.id.last_reset);

        // initView runs again after each reset, so this listener is set again each time; the
        // second call simply replaces the first.
        view.findViewById(R.id.reset).setOnClickListener(this);

        StatsManager statsManager = StatsManager.getInstance();

        // The result for true is shown as a plain count. The result for false goes through
        // formatSize as a byte amount.
        tvMessagesSentCount.setText(String.valueOf(statsManager.getMessagesSent(true)));
        tvMessagesSentBytes.setText(formatSize(statsManager.getMessagesSent(false)));

        tvFilesSent.setText(formatSize(statsManager.getFilesSent()));
        tvFilesReceived.setText(formatSize(statsManager.getFilesReceived()));

        tvMessagesReceivedCount.setText(String.valueOf(statsManager.getMessagesReceived(true)));
        tvMessagesReceivedBytes.setText(formatSize(statsManager.getMessagesReceived(false)));

        tvTotalSent.setText(formatSize(statsManager.getTotalSent()));
        tvTotalReceived.setText(formatSize(statsManager.getTotalReceived()));

        // A null date means no reset has been recorded, and the no string fills the placeholder in
        // place of a date.
        if (statsManager.getLastResetDate() == null) {
            tvLastReset.setText(getResources().getString(R.string.fragment_statistics_last_reset, getResources().getString(R.string.no)));
        } else {
            // Day, month, two-digit year and 24-hour time, in the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
            tvLastReset.setText(getResources().getString(R.string.fragment_statistics_last_reset, df.format(statsManager.getLastResetDate())));
        }
    }

    private String formatSize(int size) {
        // Uses decimal units with one fractional digit. 999 gives 999 with the byte label, 1500
        // gives 1.5 with the kilobyte label, and 2500000 gives 2.5 with the megabyte label.
        // String.format uses the default locale, so the decimal separator can be a comma.
        if (size < 1000) {
            return String.valueOf(size) + " " + getResources().getString(R.string.fragment_statistics_stats_byte);
        } else if (size < 1000000) {
            return String.format("%.01f %s", size / 1000f, getResources().getString(R.string.fragment_statistics_stats_kbyte));
        } else {
            return String.format("%.01f %s", size / 1000000f, getResources().getString(R.string.fragment_statistics_stats_mbyte));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reset) {
            StatsManager.getInstance().resetStatistics();
            // Rebuilds the whole display from the values StatsManager holds after the reset,
            // including the last reset line.
            initView(getView());
        }
    }
}
