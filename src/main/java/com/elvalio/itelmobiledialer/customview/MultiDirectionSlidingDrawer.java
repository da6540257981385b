package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer like android.widget.SlidingDrawer that opens from any side. Its first child is the
 * handle, its second the content; android:gravity (top, bottom, left or right, bottom by default)
 * names the side the content opens from. Closed, only the handle shows, at that side; a tap on the
 * handle opens or closes the drawer.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup
	{
		public interface DrawerOpenCallback
		{
			void onDrawerOpened();
		}
		
		public interface DrawerCloseCallback
		{
			void onDrawerClosed();
		}
		
		private final boolean vertical;
		/**
		 * True when the content opens from the top or left side.
		 */
		private final boolean fromStart;
		private View handle;
		private View content;
		private boolean opened;
		private DrawerOpenCallback openCallback;
		private DrawerCloseCallback closeCallback;
		
		public MultiDirectionSlidingDrawer(Context context, AttributeSet set)
		{
			super(context, set);
			
			int gravity = set.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", Gravity.BOTTOM);
			vertical = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0;
			fromStart = vertical ? (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
		}
		
		@Override
		protected void onFinishInflate()
		{
			super.onFinishInflate();
			
			handle = getChildAt(0);
			content = getChildAt(1);
			content.setVisibility(View.GONE);
			handle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggle();
				}
			});
		}
		
		public void setOnDrawerOpenListener(DrawerOpenCallback callback)
		{
			openCallback = callback;
		}
		
		public void setOnDrawerCloseListener(DrawerCloseCallback callback)
		{
			closeCallback = callback;
		}
		
		public void open()
		{
			opened = true;
			// A visibility change lays the drawer out again.
			content.setVisibility(View.VISIBLE);
			if(openCallback != null) openCallback.onDrawerOpened();
		}
		
		public void close()
		{
			opened = false;
			content.setVisibility(View.GONE);
			if(closeCallback != null) closeCallback.onDrawerClosed();
		}
		
		public void toggle()
		{
			if(opened) close();
			else open();
		}
		
		/**
		 * The drawer takes the whole space it is given; the content gets what the handle leaves along
		 * the opening direction.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			measureChild(handle, widthMeasureSpec, heightMeasureSpec);
			LayoutParams params = content.getLayoutParams();
			if(vertical)
			{
				int rest = MeasureSpec.makeMeasureSpec(Math.max(0, height - handle.getMeasuredHeight()), MeasureSpec.AT_MOST);
				content.measure(getChildMeasureSpec(widthMeasureSpec, 0, params.width), getChildMeasureSpec(rest, 0, params.height));
			}
			else
			{
				int rest = MeasureSpec.makeMeasureSpec(Math.max(0, width - handle.getMeasuredWidth()), MeasureSpec.AT_MOST);
				content.measure(getChildMeasureSpec(rest, 0, params.width), getChildMeasureSpec(heightMeasureSpec, 0, params.height));
			}
			setMeasuredDimension(width, height);
		}
		
		/**
		 * The content lies against its side and the handle just inside it; closed, the handle lies
		 * against the side itself. The handle is centred across the opening direction.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = r - l;
			int height = b - t;
			int handleWidth = handle.getMeasuredWidth();
			int handleHeight = handle.getMeasuredHeight();
			int contentWidth = content.getMeasuredWidth();
			int contentHeight = content.getMeasuredHeight();
			
			if(vertical)
			{
				int open = opened ? contentHeight : 0;
				int handleTop = fromStart ? open : height - open - handleHeight;
				int contentTop = fromStart ? 0 : height - contentHeight;
				handle.layout((width - handleWidth) / 2, handleTop, (width - handleWidth) / 2 + handleWidth, handleTop + handleHeight);
				content.layout(0, contentTop, contentWidth, contentTop + contentHeight);
			}
			else
			{
				int open = opened ? contentWidth : 0;
				int handleLeft = fromStart ? open : width - open - handleWidth;
				int contentLeft = fromStart ? 0 : width - contentWidth;
				handle.layout(handleLeft, (height - handleHeight) / 2, handleLeft + handleWidth, (height - handleHeight) / 2 + handleHeight);
				content.layout(contentLeft, 0, contentLeft + contentWidth, contentHeight);
			}
		}
	}
