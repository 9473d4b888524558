/*
 * Application subclass that stores the app context and a static instance in onCreate, starts the
 * xUtils helper and sets up the global image loader. It also keeps a set of activities that
 * callers add and remove. finish() finishes every tracked activity and empties the set, while
 * exit() finishes them and then ends the process. The image loader shows one placeholder while
 * loading, for an empty URI and on failure, and it caches nothing.
 */
package com.galranex.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xutils.x;

public class MyAppLication extends Application {

    /**
     * Raw-typed set, so each element is cast back to Activity when it is iterated; adding the same
     * activity twice keeps only one entry.
     */
    private Set activitySet = new HashSet();
    private static MyAppLication instance;
    private static Context context;
    public Set getActivitySet() {
        return activitySet;
    }

    public void addActivity(Activity act) {
        activitySet.add(act);
    }

    public void removeActivity(Activity act) {
        activitySet.remove(act);
    }

    public void exit() {
        // The set is not cleared here because System.exit(0) ends the process right after the
        // loop.
        Iterator ite = activitySet.iterator();
        while (ite.hasNext()) {
            Activity act = (Activity) ite.next();
            act.finish();
        }
        System.exit(0);
    }

    public void finish() {
        Iterator ite = activitySet.iterator();
        while (ite.hasNext()) {
            Activity act = (Activity) ite.next();
            act.finish();
        }
        // Cleared after the loop rather than during it, because removing from the set while
        // iterating would throw ConcurrentModificationException.
        activitySet.clear();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before initImageLoader, which builds its configuration from this static
        // context.
        context = this;
        instance = this;
        x.Ext.init(this);
        initImageLoader();
    }
    public static Context getAppContext() {
        return context;
    }
    public static MyAppLication getInstance(){
        // Returns the object stored by onCreate; only if called before that does it build a new
        // one with new.
        if(instance == null){
            instance = new MyAppLication();
        }
        return instance;
    }

    private static final void initImageLoader() {
        // LIFO makes the most recently requested image load first, and denying multiple sizes
        // keeps one in-memory copy per image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(getDefaultDisplayOption())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(new BaseImageDownloader(context))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }
    private static final DisplayImageOptions getDefaultDisplayOption() {
        // Memory and disk caching are both off, so each display fetches the image again.
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.moren)
                .showImageOnFail(R.mipmap.moren)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnLoading(R.mipmap.moren)
                .build();
    }
}
