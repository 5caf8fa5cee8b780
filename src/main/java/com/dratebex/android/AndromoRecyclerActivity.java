/*
 * Builds a one-column list of the screens named by getActivityClasses, leaving out the running
 * screen, and starts the tapped one by class name. The base onCreate runs setContentLayout first,
 * so the dashboard layout and its recyclerView exist before this onCreate looks them up. Each row
 * takes its label from a string resource named after its class.
 */
package com.dratebex.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of screens that list the app's other screens; a tap on a row starts that screen.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity
{
    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Entries are class names relative to the package; this screen's own entry gets no row.
        final List<String> classNames = new ArrayList<>();
        for (String className : getActivityClasses())
        {
            // Example: with package com.dratebex.android, entry "MainActivity" becomes
            // "com.dratebex.android.MainActivity", which matches MainActivity itself and is
            // skipped; getPackageName gives the app's package, so entries must name classes under
            // it.
            if (!getClass().getName().equals(getPackageName() + '.' + className)) classNames.add(className);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // ViewHolder is abstract, hence the empty subclass; the row is not attached to
                // parent here because RecyclerView attaches it itself.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                final String className = classNames.get(position);
                // Needs, for entry X, a string resource named X_activity_title; getIdentifier
                // yields 0 when none exists.
                int titleId = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(titleId);
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, getPackageName() + '.' + className));
                    }
                });
            }

            @Override
            public int getItemCount()
            {
                return classNames.size();
            }
        });
    }
}
