// The host's part of a TabHost whose tabs are activities: what LocalActivityManager does on a device
// (it can't run on Robolectric), done with Robolectric's own activity controllers.
package com.elvalio.itelmobiledialer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {
	@RealObject
	private TabHost tabHost;
	private final List<TabHost.TabSpec> specs = new ArrayList<>();
	private final Map<String, ActivityController<? extends Activity>> launched = new LinkedHashMap<>();
	private Activity current;

	/** As on a device: the indicator goes into the TabWidget, and the first tab opens at once. */
	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		View indicator = shadowOf(spec).getIndicatorAsView();
		ViewGroup.LayoutParams params = indicator == null ? null : indicator.getLayoutParams();
		super.addTab(spec);
		specs.add(spec);
		if (indicator != null) {
			tabHost.removeView(indicator);
			// as TabHost.addTab does: TabWidget.addView(View) makes a tap on it select the tab
			indicator.setLayoutParams(params);
			tabHost.getTabWidget().addView(indicator);
		}
		if (specs.size() == 1) {
			setCurrentTab(0);
		}
	}

	/** The tab's activity is launched (once) as a child of the TabActivity and its window shown in the tab content. */
	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		if (index < 0 || index >= specs.size()) {
			return;
		}
		TabHost.TabSpec spec = specs.get(index);
		Intent intent = shadowOf(spec).getContentAsIntent();
		Activity owner = (Activity) tabHost.getContext();
		if (intent != null && intent.getComponent() != null) {
			ActivityController<? extends Activity> controller = launched.get(spec.getTag());
			if (current != null) {
				launchedOf(current).pause();
			}
			if (controller == null) {
				controller = Robolectric.buildActivity(activityClass(intent), intent);
				shadowOf(controller.get()).setParent(owner);
				launched.put(spec.getTag(), controller);
				controller.create().start().postCreate(null).resume();
			} else {
				controller.resume();
			}
			current = controller.get();
			ViewGroup content = tabHost.getTabContentView();
			content.removeAllViews();
			content.addView(current.getWindow().getDecorView(),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (owner instanceof ActivityGroup) {
				shadowOf((ActivityGroup) owner).setCurrentActivity(current);
			}
		}
		super.setCurrentTab(index);
	}

	/** The launched tab activities, in the order they opened. */
	public List<Activity> children() {
		List<Activity> children = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : launched.values()) {
			children.add(controller.get());
		}
		return children;
	}

	/** The TabActivity is going away: its children go first, as LocalActivityManager.dispatchDestroy does. */
	public void destroyChildren() {
		for (ActivityController<? extends Activity> controller : launched.values()) {
			if (controller.get() == current) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		launched.clear();
		current = null;
	}

	/** The host part of the activity's TabHost (the one in its content; TabActivity's own shadow makes a new one). */
	public static HostTabHost of(Activity activity) {
		return (HostTabHost) Shadow.extract(activity.findViewById(android.R.id.tabhost));
	}

	private ActivityController<? extends Activity> launchedOf(Activity activity) {
		for (ActivityController<? extends Activity> controller : launched.values()) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new IllegalStateException();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
