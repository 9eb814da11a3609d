/*
 * Builds a title bar by inflating R.layout.title into this RelativeLayout and switching it between
 * fixed modes, one per public get* method. Each mode method shows the parts it needs, binds their
 * click listeners, may set the title text, and hides the parts it does not use, so the bar's look
 * follows the last mode called. init runs from every constructor. It caches the child views and
 * loads two alpha animations. The main, right-back and application modes start those animations on
 * parts as they show or hide them.
 */
package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ew.mmad.R;

public class TitleView extends RelativeLayout {

	private TextView mTitleName;// 标题控件
	private ImageView mDidiLogo;// 这个是didi的logo
	private RelativeLayout mBackLayout;// 后退按钮
	private RelativeLayout mMenuLayout;// 菜单按钮
	private RelativeLayout mLeftLayout;// 左侧按钮
	private RelativeLayout mRightLayout;// 右侧按钮
	/**
	 * Icon inside the menu part. Only the four-argument getTitleBackAndMenu changes its image, and
	 * that image stays set through later mode switches.
	 */
	ImageView title_ic_menu;
	/**
	 * Found in the same inflated title layout. Only getIfBottomButton shows these buttons and
	 * gives them listeners.
	 */
	private Button btnLeft, btnRight;
	
	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TitleView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Both are loaded once in init, and the same instances are started on several parts.
	 * mAlphaSmallAnimation holds R.anim.alpha_large_to_small and mAlphaLargeAnimation holds
	 * R.anim.alpha_small_to_large.
	 */
	private Animation mAlphaSmallAnimation, mAlphaLargeAnimation;// 定义透明动画对象

	/**
	 * Must run before any mode method, because those methods use the cached views without null
	 * checks. Passing this as the root attaches the layout's children here, so the lookups on the
	 * returned view find them.
	 */
	private void init() {
		View view = inflate(getContext(), R.layout.title, this);
		mTitleName = (TextView) view.findViewById(R.id.title_name);
		mDidiLogo = (ImageView) view.findViewById(R.id.title_didi_ic);
		mBackLayout = (RelativeLayout) view.findViewById(R.id.title_layout_back);
		mMenuLayout = (RelativeLayout) view.findViewById(R.id.title_layout_menu);
		// The end-order, right-back and apply parts and mRightView are fields declared at the end
		// of the class. They are filled here along with the rest.
		mEndOrderLayout = (RelativeLayout) view.findViewById(R.id.title_layout_end_order);
		mRightView = (TextView) view.findViewById(R.id.title_end_order_txt);
		mLeftLayout = (RelativeLayout) view.findViewById(R.id.title_layout_left);
		mRightLayout = (RelativeLayout) view.findViewById(R.id.title_layout_right);
		mRightBackLayout = (RelativeLayout) view.findViewById(R.id.title_layout_right_back);
		mApplyLayout = (RelativeLayout) view.findViewById(R.id.title_apply_layout);
		title_ic_menu = (ImageView) view.findViewById(R.id.title_ic_menu);
		
		btnLeft = (Button)view.findViewById(R.id.bottom_btn_left);
		btnRight = (Button)view.findViewById(R.id.bottom_btn_right);
		// 加载透明动画特效
		mAlphaSmallAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_large_to_small);
		mAlphaLargeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_small_to_large);

	}
	
	/**
	 * Shows the title text with mDidiLogo beside it. The back, menu, left, right, end-order,
	 * right-back and apply parts and both bottom buttons are hidden.
	 */
	public void getTitleLogoAndName(String text) {
		mTitleName.setText(text);
		mTitleName.setVisibility(View.VISIBLE);
		mBackLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mEndOrderLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.VISIBLE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}
	
	/**
	 * Same as getTitleLogoAndName, except that mDidiLogo is hidden too, leaving only the text.
	 */
	public void getTitleOnlyName(String text) {
		mTitleName.setText(text);
		mTitleName.setVisibility(View.VISIBLE);
		mBackLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mEndOrderLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.GONE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the two bottom buttons with the given listeners and hides the other parts. The title
	 * text is emptied, but its visibility stays as the previous mode left it.
	 */
	public void getIfBottomButton(OnClickListener left, OnClickListener right) {
		mTitleName.setText("");
		mBackLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mEndOrderLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.GONE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(left);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(right);
	}
	
	/**
	 * 带后退按钮
	 * 
	 */
	public void getTitleHasBack(String title, OnClickListener onBack) {
		// Shows the title text and the back part wired to onBack. The menu, end-order and
		// remaining parts are hidden.
		mTitleName.setText(title);
		mTitleName.setVisibility(View.VISIBLE);
		mBackLayout.setVisibility(View.VISIBLE);
		mMenuLayout.setVisibility(View.GONE);
		mBackLayout.setOnClickListener(onBack);
		mEndOrderLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.GONE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the back part wired to onBack and the end-order part, which gets onMenu as its
	 * listener. The right string is shown as that part's label through mRightView.
	 */
	public void getTitleBackEndOrder(String title, String right, OnClickListener onBack, OnClickListener onMenu) {
		mTitleName.setVisibility(View.VISIBLE);
		mTitleName.setText(title);
		mBackLayout.setVisibility(View.VISIBLE);
		mMenuLayout.setVisibility(View.GONE);
		mBackLayout.setOnClickListener(onBack);
		mEndOrderLayout.setVisibility(View.VISIBLE);
		mEndOrderLayout.setOnClickListener(onMenu);
		mRightView.setText(right);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.GONE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}
	
	/**
	 * 后退按钮和菜单按钮
	 */
	public void getTitleBackAndMenu(String title, OnClickListener onBack, OnClickListener onMenu) {
		// Shows both the back and menu parts, each with its own listener.
		mTitleName.setVisibility(View.VISIBLE);
		mTitleName.setText(title);
		mBackLayout.setVisibility(View.VISIBLE);
		mMenuLayout.setVisibility(View.VISIBLE);
		mBackLayout.setOnClickListener(onBack);
		mMenuLayout.setOnClickListener(onMenu);

		mEndOrderLayout.setVisibility(View.GONE);
		mEndOrderLayout.setOnClickListener(onMenu);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.GONE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}
	
	/**
	 * Runs the three-argument mode first, then sets the menu icon to the drawable id
	 * right_resource. The three-argument form never sets the icon back.
	 */
	public void getTitleBackAndMenu(String title, OnClickListener onBack, OnClickListener onMenu,int right_resource) {
		getTitleBackAndMenu(title, onBack, onMenu);
		title_ic_menu.setImageResource(right_resource);
	}
	
	/**
	 * Takes the title from R.string.title_wait_driver_name and shows the end-order part wired to
	 * endOrder, with no back part.
	 */
	public void getTitleEndOrder(OnClickListener endOrder) {
		mTitleName.setVisibility(View.VISIBLE);
		mTitleName.setText(getContext().getString(R.string.title_wait_driver_name));
		mBackLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mEndOrderLayout.setVisibility(View.VISIBLE);
		mEndOrderLayout.setOnClickListener(endOrder);
		mLeftLayout.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.GONE);
		mDidiLogo.setVisibility(View.GONE);
		mRightBackLayout.setVisibility(View.GONE);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}

	/**
	 * 主界面的titleView
	 */
	public void getTitleMainView(OnClickListener myListener, OnClickListener applicationListener) {
		// Main mode: the left part, the right part and mDidiLogo become visible and start
		// mAlphaSmallAnimation. The title text, back part and right-back part are hidden and start
		// mAlphaLargeAnimation.
		mTitleName.setVisibility(View.GONE);
		mTitleName.startAnimation(mAlphaLargeAnimation);
		mBackLayout.setVisibility(View.GONE);
		mBackLayout.startAnimation(mAlphaLargeAnimation);
		mMenuLayout.setVisibility(View.GONE);
		mEndOrderLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.VISIBLE);
		mLeftLayout.startAnimation(mAlphaSmallAnimation);
		mLeftLayout.setOnClickListener(myListener);
		mRightLayout.setVisibility(View.VISIBLE);
		mRightLayout.startAnimation(mAlphaSmallAnimation);
		mRightLayout.setOnClickListener(applicationListener);
		mDidiLogo.setVisibility(View.VISIBLE);
		mDidiLogo.startAnimation(mAlphaSmallAnimation);
		mRightBackLayout.setVisibility(View.GONE);
		mRightBackLayout.startAnimation(mAlphaLargeAnimation);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}

	/**
	 * 右侧返回按钮的titleView
	 */
	public void getTitleRightBack(OnClickListener onBack) {
		// Reverses the main mode. The title from R.string.title_my_didi_txt and the right-back
		// part appear with mAlphaSmallAnimation, and onBack goes on the right-back part. The left
		// part, the right part and mDidiLogo are hidden with mAlphaLargeAnimation.
		mTitleName.setVisibility(View.VISIBLE);
		mTitleName.setText(getContext().getString(R.string.title_my_didi_txt));
		mTitleName.startAnimation(mAlphaSmallAnimation);
		mBackLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mEndOrderLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.GONE);
		mLeftLayout.startAnimation(mAlphaLargeAnimation);
		mRightLayout.setVisibility(View.GONE);
		mRightLayout.startAnimation(mAlphaLargeAnimation);
		mDidiLogo.setVisibility(View.GONE);
		mDidiLogo.startAnimation(mAlphaLargeAnimation);
		mRightBackLayout.setVisibility(View.VISIBLE);
		mRightBackLayout.startAnimation(mAlphaSmallAnimation);
		mRightBackLayout.setOnClickListener(onBack);
		mApplyLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
	}

	/**
	 * 申请授权titleview
	 */
	public void getTitleApplication(OnClickListener applyListener) {
		// Application mode: the title from R.string.title_application_txt and the apply part
		// appear with mAlphaSmallAnimation, and the apply part gets applyListener. The left part,
		// the right part and mDidiLogo are hidden with mAlphaLargeAnimation.
		mTitleName.setVisibility(View.VISIBLE);
		mTitleName.setText(getContext().getString(R.string.title_application_txt));
		mBackLayout.setVisibility(View.GONE);
		mTitleName.startAnimation(mAlphaSmallAnimation);
		mApplyLayout.setVisibility(View.VISIBLE);
		mApplyLayout.startAnimation(mAlphaSmallAnimation);
		mApplyLayout.setOnClickListener(applyListener);
		mEndOrderLayout.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.GONE);
		mLeftLayout.startAnimation(mAlphaLargeAnimation);
		mRightLayout.setVisibility(View.GONE);
		mRightLayout.startAnimation(mAlphaLargeAnimation);
		mDidiLogo.setVisibility(View.GONE);
		mDidiLogo.startAnimation(mAlphaLargeAnimation);
		mRightBackLayout.setVisibility(View.GONE);
		
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
		
		mMenuLayout.setVisibility(View.GONE);
	}
	
	/**
	 * These are ordinary instance fields even though they are declared after the methods; init
	 * assigns them like the rest.
	 */
	private RelativeLayout mRightBackLayout;

	/**
	 * Label text of the end-order part, set by getTitleBackEndOrder.
	 */
	private TextView mRightView;

	private RelativeLayout mApplyLayout, mEndOrderLayout;

}
