/*
 * Shows search results for the phrase passed in the intent. The header reads " '<phrase>' result",
 * and a results list goes into the list container. When the layout also has the split-screen
 * container, an index grid is placed beside the list in the same transaction.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.SearchListFM;

/**
 * 검색 액티비티
 */
public class SearchActivity extends AbstractAuthActivity
{
    private String phrase;
    private TextView pathView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The split action bar is loaded only on Ice Cream Sandwich and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            super.onLoadSplitActionBar();
        }

        super.getActionBar().setDisplayHomeAsUpEnabled(true);

        super.setContentView(R.layout.activity_search);

        ActivityManager.add(this);

        // The intent extras are expected to carry "phrase". For "cat" the header becomes " 'cat'
        // result", and the same label is passed to the list fragment.
        this.phrase = getIntent().getExtras().getString("phrase");

        pathView = (TextView)findViewById(R.id.activity_search_path);
        pathView.setText(" '" + phrase + "' result");

        FragmentTransaction frt = FragmentTransactionFactory.create(this);

        frt.replace(R.id.activity_search_list, SearchListFM.newInstance(phrase, " '" + phrase + "' result"));
        // Whether the layout has the split-screen container decides between the list alone and the
        // list plus grid.
        if (findViewById(R.id.activity_search_layout) == null)
        {
            // commitAllowingStateLoss lets the transaction commit even after state has been saved,
            // at the cost of possibly losing it on restore.
            frt.commitAllowingStateLoss();
        }
        else
        {
            // 분할 화면 레이아웃이면 우측에 그리드를 함께 표시
            frt.replace(R.id.activity_search_layout, IndexGridFM.newInstance());
            frt.commitAllowingStateLoss();
        }
    }
}
