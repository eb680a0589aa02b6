/*
 * Shows the user's withdrawals in a pull-to-refresh list. On every resume it registers its
 * callback with the API manager, asks the server for the withdrawals list and at once shows the
 * rows already stored in the local database. When the callback sees the response to that request,
 * it clears the updating flag. It then either re-reads the database on success or flags an error,
 * and both paths redraw through the adapter. The adapter reads the shared row list and both flags,
 * and adds a footer row that shows a spinner, an error or a count.
 */
package ru.cyvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.Withdrawal;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.Plural;

public class WithdrawalsListActivity extends BaseMAActivity {

    /**
     * The list's pull gesture calls refreshFromServer.
     */
    private PullToRefreshListView list;
    /**
     * updateFromDB replaces this whole reference rather than changing it, so the adapter must read
     * the field on every call.
     */
    private List<Withdrawal> withdrawalsList = new ArrayList<Withdrawal>();
    private WithdrawalsAdapter adapter = new WithdrawalsAdapter();
    /**
     * Set when the last list response had a non-success code and cleared when a new request
     * starts. The footer checks it before the count.
     */
    private boolean listUpdateError = false;
    /**
     * Starts true, so the footer spins until the first withdrawals-list response arrives. Only the
     * callback writes it.
     */
    private boolean isUpdating = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.withdrawals_list_layout);

        list = (PullToRefreshListView) findViewById(R.id.withdrawals_list);
        list.setLoadingDrawable(getResources().getDrawable(R.drawable.dimage));
        list.setAdapter(adapter);

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshFromServer();
            }
        });

        // The action bar can be absent, so it is checked before any styling.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.red_bg_drawable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just closes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the request below is sent, so that request's response reaches
        // requestCallBack.
        AndroidAPIManager.getInstance(this).setRequestCallBack(requestCallBack);

        // Shows the pull indicator without a user gesture. The callback hides it with
        // onRefreshComplete.
        list.setRefreshing(true);
        refreshFromServer();
        // Stored rows are shown while the server request is still in flight.
        updateFromDB();
    }

    private void refreshFromServer() {
        // Reset so that an earlier failure no longer shows in the footer once a new request is
        // under way.
        listUpdateError = false;
        AndroidAPIManager.getInstance(this).getWithdrawalsList();
    }

    private void updateFromDB() {
        // notifyDataSetChanged makes the ListView call getCount and getView again against the new
        // list.
        withdrawalsList = DatabaseUtils.getWithdrawals(this);
        adapter.notifyDataSetChanged();
    }

    private class WithdrawalsAdapter extends BaseAdapter {

        // One extra row at the end shows the loading/status footer
        @Override
        public int getCount() {
            return withdrawalsList.size() + 1;
        }

        @Override
        public Withdrawal getItem(int position) {
            // The footer sits at index size. For example, with 3 withdrawals, positions 0 to 2 are
            // rows and position 3 returns null.
            if(position == withdrawalsList.size()){
                return null;
            }
            return withdrawalsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The footer is returned before any holder logic, so footer views never get a tag.
            if(position == withdrawalsList.size()){
                return getHelperView(parent);
            }

            Context context = parent.getContext();
            ViewHolder holder = null;
            // A recycled view can be the untagged footer. Requiring a tag makes the code inflate a
            // fresh row instead of casting that footer to a holder.
            if(convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.withdrawals_list_item, parent, false);
                holder = new ViewHolder();
                holder.amount = (TextView) convertView.findViewById(R.id.withdrawal_amount);
                holder.method = (TextView) convertView.findViewById(R.id.withdrawal_method);
                holder.date = (TextView) convertView.findViewById(R.id.withdrawal_date);
                holder.statusImg = (ImageView) convertView.findViewById(R.id.withdrawal_status_img);
                holder.status = (TextView) convertView.findViewById(R.id.withdrawal_status_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Withdrawal withdrawal = getItem(position);
            // Appending "" turns the amount into text before it is shown.
            holder.amount.setText(withdrawal.getAmount() + "");
            holder.method.setText(withdrawal.getPayMethod());
            Calendar c = Calendar.getInstance();
            // createdAt is in seconds
            c.setTimeInMillis(withdrawal.getCreatedAt() * 1000L);
            // toLocaleString formats the date with the device's default locale and time zone.
            holder.date.setText(c.getTime().toLocaleString());

            // Only these three states are styled. Any other state leaves the status text, colour
            // and icon as the view already held them.
            String s = withdrawal.getState();
            if("rejected".equals(s)) {
                holder.status.setText(getString(R.string.withdrawal_rejected));
                holder.status.setTextColor(getResources().getColor(R.color.blue_new));
                holder.statusImg.setImageDrawable(getResources().getDrawable(R.drawable.report_reject));

            } else if("accepted".equals(s)) {
                holder.status.setText(getString(R.string.withdrawal_accepted));
                holder.status.setTextColor(getResources().getColor(R.color.green_main_color));
                holder.statusImg.setImageDrawable(getResources().getDrawable(R.drawable.report_accepted));

            } else if("pending".equals(s)) {
                holder.status.setText(getString(R.string.withdrawal_pending));
                holder.status.setTextColor(getResources().getColor(R.color.orange_main_color));
                holder.statusImg.setImageDrawable(getResources().getDrawable(R.drawable.report_sended));
            }

            return convertView;
        }

        private View getHelperView(ViewGroup parent) {
            Context context = parent.getContext();

            // The footer is inflated fresh on every call and is never reused.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_helper_item, parent, false);

            TextView helperString = (TextView) view.findViewById(R.id.helper_string);
            // The footer row is taken out of the count.
            int count = getCount() - 1;

            ImageView loadingImage = (ImageView) view.findViewById(R.id.loading_image);
            // While a request is pending, the rotating image replaces the text.
            if(isUpdating) {
                helperString.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(AnimationHelper.getRotateAnimation());
            } else {
                helperString.setVisibility(View.VISIBLE);
                loadingImage.setVisibility(View.GONE);
                loadingImage.clearAnimation();

                String s;
                // An error takes priority, so the failure text shows even when rows exist.
                if(listUpdateError) {
                    s = context.getString(R.string.list_updated_failed);
                } else if(count == 0) {
                    s = context.getString(R.string.no_withdrawals);
                } else {
                    // For example, count 3 gives "3 " followed by whichever of the three
                    // withdrawal strings Plural.format picks for 3.
                    s = count + " " + Plural.format(count, context.getString(R.string.withdrawal_1), context.getString(R.string.withdrawal_2), context.getString(R.string.withdrawal_3));
                }
                helperString.setText(s);
            }

            return view;
        }

        class ViewHolder{
            TextView amount;
            TextView method;
            TextView date;
            ImageView statusImg;
            TextView status;
        }
    }

    /**
     * Every API response comes here, and responses of other request types are ignored.
     */
    private RequestCallBack requestCallBack = new RequestCallBack() {

        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response){
            // 15 is the request type of the withdrawals list
            if(response.getRequestType() == 15) {
                isUpdating = false;

                // Hides the pull indicator whatever the outcome.
                list.onRefreshComplete();
                if(ResponseStatus.isSuccess(response.getCode())) {
                    // Success re-reads the database, and updateFromDB redraws the list.
                    updateFromDB();
                } else {
                    listUpdateError = true;
                    // On failure the rows stay as they were, and only the footer is redrawn with
                    // the error text.
                    adapter.notifyDataSetChanged();
                }
            }
        }

    };
}
