package id.norlavan.kacapisuling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen. The subclass gives its layout through setContentView(); when
 * isToolbarEnabled(), the layout's Toolbar becomes the action bar, with an Up arrow to the first
 * reachable parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar is set up, with its background colour; -1 stands for a colour that
     * is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int swatchIndex);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // A view's posted runnable runs once the view is attached, that is once the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The swatch is reported here rather than in onCreate, so that the subclass's onCreate has
     * built the views it colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            int backgroundColor = -1;
            if (toolbar.getBackground() instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            onToolbarSwatchReady(backgroundColor, -1);
        }
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        getSupportActionBar().setTitle(titleRes);
    }

    /**
     * The flag is whether the subclass wants nothing more added to the menu; this screen adds
     * nothing either way.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addNothing) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                NavUtils.navigateUpTo(this, new Intent(this, parent));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A parent screen is reachable when one of getParentClassNamesArray() names a class of the
     * app. The theme name the caller passes plays no part.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String theme) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this app; the next name is tried.
                }
            }
            return null;
        }
    }
}
