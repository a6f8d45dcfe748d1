/*
 * Shows the details of one shared file or folder: an icon, its name, its link as a tappable
 * anchor, a count and an expiry value, plus menu actions. A factory method fills the fields.
 * onCreateView looks up the views, and onActivityCreated, which the fragment lifecycle runs after
 * it, fills them from those fields. Tapping the icon or choosing the open item passes the url to
 * SharedOpenActor, and the menu also offers reshare and unshare through their actors.
 */
package com.vallemex.tablet.fr.viewer;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.ReshareActor;
import com.vallemex.tablet.actor.SharedOpenActor;
import com.vallemex.tablet.actor.SharedUnshareActor;
import com.vallemex.tablet.fr.list.SharedListFM;
import com.vallemex.tablet.util.FlurryWrapper;

/**
 * フォルダ共有ファイルビューア
 *
 */
public class SharedViewerFM extends BaseViewerFM
{
    /**
     * Defaults are empty or zero, so a viewer built without a factory shows empty text and the
     * file icon.
     */
    private String name = "";
    private String url = "";
    private boolean dir = false;
    private int count = 0;
    private long expire = 0;
    private int shareId = 0;
    /**
     * Position handed to SharedUnshareActor when the unshare item is chosen.
     */
    private int index = 0;
    private ImageView imageView;
    private TextView nameView;
    private TextView urlView;
    private TextView countView;
    private TextView expireView;
    /**
     * Stays null when the shorter factory is used, and that null is what reaches
     * SharedUnshareActor on unshare.
     */
    private SharedListFM listFM;

    /**
     * Fields are assigned directly on the new instance rather than through an arguments Bundle.
     * listFM is left null.
     */
    public static SharedViewerFM newInstance(String name, String url, boolean dir, int count, long expire, int shareId, int index)
    {
        SharedViewerFM viewer = new SharedViewerFM();
        viewer.name = name;
        viewer.url = url;
        viewer.dir = dir;
        viewer.count = count;
        viewer.expire = expire;
        viewer.shareId = shareId;
        viewer.index = index;
        return viewer;
    }

    /**
     * Same as the other factory, but also keeps the list fragment so unshare can pass it to its
     * actor.
     */
    public static SharedViewerFM newInstance(String name, String url, boolean dir, int count, long expire, int shareId, int index, SharedListFM listFM)
    {
        SharedViewerFM viewer = new SharedViewerFM();
        viewer.name = name;
        viewer.url = url;
        viewer.dir = dir;
        viewer.count = count;
        viewer.expire = expire;
        viewer.shareId = shareId;
        viewer.index = index;
        viewer.listFM = listFM;
        return viewer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The looked-up views are cached in fields because onActivityCreated and the click
        // listener read them later.
        View v = inflater.inflate(R.layout.fr_shared_viewer, null);
        imageView = (ImageView)v.findViewById(R.id.fr_shared_viewer_img_view);
        nameView = (TextView)v.findViewById(R.id.fr_shared_viewer_name_view);
        urlView = (TextView)v.findViewById(R.id.fr_shared_viewer_url_view);
        countView = (TextView)v.findViewById(R.id.fr_shared_viewer_count_view);
        expireView = (TextView)v.findViewById(R.id.fr_shared_viewer_expired_view);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);
        // Without this the framework would not call onCreateOptionsMenu, onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        super.setHasOptionsMenu(true);

        FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_shared_preview));
        // The file icon is the default, and a folder replaces it only when dir is true.
        imageView.setImageResource(R.drawable.shared_unshare_icon_file_256);
        if (dir)
        {
            imageView.setImageResource(R.drawable.shared_unshare_folder_file_256);
        }
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty url makes the tap do nothing.
                if (!StringUtil.isEmpty(url))
                {
                    SharedOpenActor.newInstance(ctx(), url).act();
                }
            }
        });

        nameView.setText(name);
        // The url is HTML-escaped before it goes into markup, so quotes or brackets cannot break
        // the anchor. For example, a&b becomes a&amp;b and is displayed as a&b. A null url is
        // shown as the text "null".
        String escapedUrl = TextUtils.htmlEncode(url == null ? "null" : url);
        urlView.setText(Html.fromHtml("<a href='" + escapedUrl + "'>" + escapedUrl + "</a>"));
        // Without this movement method the anchor is rendered but cannot be tapped.
        urlView.setMovementMethod(LinkMovementMethod.getInstance());
        // Concatenation with an empty string turns the int into its decimal text, so 3 shows as
        // "3".
        countView.setText("" + count);
        expireView.setText(ConvertUtil.convertLong2String(expire));
    }

    @Override
    protected Context ctx()
    {
        // Fragment.getActivity returns null while the fragment is not attached, so ctx() can be
        // null then.
        return getActivity();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Each item is looked up first because the menu may not contain it, and calling setVisible
        // on a null item would throw.
        if (menu.findItem(R.id.menu_search) != null) {menu.findItem(R.id.menu_search).setVisible(false);}
        if (menu.findItem(R.id.menu_webdesktop) != null) {menu.findItem(R.id.menu_webdesktop).setVisible(false);}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Adds this viewer's items to the menu the activity has already built.
        menuInflater.inflate(R.menu.fr_shared_viewer_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The network check comes before every item except home, which is not refused while
        // offline.
        if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx()))
        {
            ToastFactory.show(ctx(), getString(R.string.err_network));
            // Returning false reports the item as not handled after the offline toast.
            return false;
        }

        // Stays true for every id handled here, and only the final branch takes the superclass's
        // answer.
        boolean flag = true;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Home behaves like the back key of the host activity.
            getActivity().onBackPressed();
        }
        else if (id == R.id.menu_share_open)
        {
            if (!StringUtil.isEmpty(url))
            {
                SharedOpenActor.newInstance(ctx(), url).act();
            }
        }
        else if (id == R.id.menu_share_reshare)
        {
            // Reshare needs both name and url to be non-empty, while unshare below checks neither.
            if (!StringUtil.isAnyEmpty(name, url))
            {
                ReshareActor.newInstance(ctx(), name, url).act();
            }
        }
        else if (id == R.id.menu_share_unshare)
        {
            // Unshare works from index and listFM rather than the url, and uses activity() from
            // the base class instead of ctx().
            SharedUnshareActor.newInstance(activity(), index, listFM, null).act();
        }
        else
        {
            // Ids not listed here, such as items added by other menus, are left to the superclass.
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

}
