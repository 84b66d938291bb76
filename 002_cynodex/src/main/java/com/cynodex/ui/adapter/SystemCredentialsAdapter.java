/*
 * Shows an array of SystemCredential records as RecyclerView rows, each a narrow coloured status
 * strip beside up to three stacked text lines. onCreateViewHolder supplies only a bare horizontal
 * LinearLayout, and the ViewHolder constructor builds the child views inside it. onBindViewHolder
 * then fills those views from the credential at the given position and sets the row's click
 * handling. A tap first stores the credential in the shared Context under
 * "SYSTEM_CREDENTIAL_SELECTED" and only then starts the com.cynodex.ui.SystemCredential activity.
 */
package com.cynodex.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodex.model.SystemCredential;
import com.cynodex.ui.UIStyle;
import com.cynodex.utils.Context;

public class SystemCredentialsAdapter extends RecyclerView.Adapter<SystemCredentialsAdapter.ViewHolder> {

    private Activity activity;
    private SystemCredential[] systemCredentials = null;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView sysDescValue;
        public TextView portDescValue;
        public TextView userIdValue;
        public LinearLayout statusLayout;
        public LinearLayout mainLayout;

        public ViewHolder(View v) {
            super(v);
            // The cast needs a view created with an Activity context, which holds here because
            // onCreateViewHolder builds the layout from the adapter's activity.
            Activity activity = (Activity) v.getContext();

            mainLayout = (LinearLayout) v;
            mainLayout.setLayoutParams(UIStyle.getLayoutParam());

            LinearLayout textLayout = new LinearLayout(activity);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setPadding(UIStyle.dp16, UIStyle.dp16, 0, UIStyle.dp20);

            sysDescValue = UIStyle.getListFirstRowTextView(activity);
            portDescValue = UIStyle.getListOtherRowTextView(activity);
            userIdValue = UIStyle.getListOtherRowTextView(activity);

            textLayout.addView(sysDescValue);
            textLayout.addView(portDescValue);
            textLayout.addView(userIdValue);

            statusLayout = new LinearLayout(activity);
            // The strip is a fixed dp4 wide and takes the row's full height, so only its
            // background colour carries meaning.
            statusLayout.setLayoutParams(new LinearLayout.LayoutParams(UIStyle.dp4, LinearLayout.LayoutParams.MATCH_PARENT));
            statusLayout.setOrientation(LinearLayout.VERTICAL);

            // Adding the strip before the text block puts it at the left edge of the row.
            mainLayout.addView(statusLayout);
            mainLayout.addView(textLayout);
        }
    }

    public SystemCredentialsAdapter(Activity activity, SystemCredential[] systemCredentials) {
        this.activity = activity;
        this.systemCredentials = systemCredentials;
    }

    @Override
    public SystemCredentialsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        SystemCredentialsAdapter.ViewHolder vh = new SystemCredentialsAdapter.ViewHolder(layout);
        return vh;
    }

    @Override
    public void onBindViewHolder(SystemCredentialsAdapter.ViewHolder holder, int position) {

        final TextView sysDescValue = holder.sysDescValue;
        final TextView portDescValue = holder.portDescValue;
        final TextView userIdValue = holder.userIdValue;
        final LinearLayout statusLayout = holder.statusLayout;

        // No bounds check is made, because RecyclerView only asks for positions below
        // getItemCount.
        final SystemCredential systemCredential = systemCredentials[position];
        String sysDesc = systemCredential.getSystemDesc();
        String portDesc = systemCredential.getPortDesc();
        String userId = systemCredential.getUserId();
        String password = systemCredential.getPassword();

        // Visibility is set on both branches because holders are recycled, so a row hidden for one
        // credential must be shown again for the next. A null or empty value collapses the line
        // with GONE instead of leaving a blank gap.
        if(null != sysDesc && sysDesc.length() > 0) {
            sysDescValue.setText(sysDesc);
            sysDescValue.setVisibility(View.VISIBLE);
        }
        else {
            sysDescValue.setVisibility(View.GONE);
        }

        if(null != portDesc && portDesc.length() > 0) {
            portDescValue.setText(portDesc);
            portDescValue.setVisibility(View.VISIBLE);
        }
        else {
            portDescValue.setVisibility(View.GONE);
        }

        if(null != userId && userId.length() > 0) {
            userIdValue.setText(userId);
            userIdValue.setVisibility(View.VISIBLE);
        }
        else {
            userIdValue.setVisibility(View.GONE);
        }

        // Green needs both a non-empty user id and a non-empty password. A credential with user id
        // set and password empty gets the orange strip.
        if(null != userId && userId.length() > 0 && null != password && password.length() > 0) {
            statusLayout.setBackgroundColor(Color.rgb(0, 167, 83));
        }
        else {
            statusLayout.setBackgroundColor(Color.rgb(255, 169, 0));
        }

        /*
        * On Click of Each Item
        * */
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is put before the activity starts, so it is already in the map when
                // the new screen opens.
                Context.getInstance().add("SYSTEM_CREDENTIAL_SELECTED", systemCredential);

                Intent intent = new Intent(activity, com.cynodex.ui.SystemCredential.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count reads the array's length directly, so the array given to the constructor must
        // not be null.
        return systemCredentials.length;
    }
}
