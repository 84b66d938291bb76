/*
 * Central factory for the app's programmatic styling. It turns dp sizes into pixels, builds themed
 * text views, card views, icons and layout params, and produces button backgrounds using colours
 * from UITheme. init(density) must run before any factory method is used: the dp fields and the
 * logo sizes read the static density at call time. getToolBar also reads demo mode and the user's
 * name from UserSettingsManager to set its title, then loads, scales and tints a back icon.
 */
package com.cynodex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.utils.UITheme;

/**
 * This class is the common place where all the basic style related code will be kept.
 * 
 *
 */
public class UIStyle{
	/**
	 * Scale factor used by init and by the logo factories; init overwrites it with the real value.
	 */
	public static float density = 56.0f;

	/**
	 * These fields hold pixel sizes. Until init runs they equal the raw dp numbers, as if the
	 * density were 1.
	 */
	public static int dp2 	=  2;
	public static int dp4 	=  4;
	public static int dp8 	=  8;
	public static int dp16 	=  16;
	public static int dp20 	=  20;
	public static int dp24  = 24;
	public static int dp32 	=  32;
	public static int dp48 	=  48;
	public static int dp56 	=  56;
	

	/**
	 * Each size is dp × density, truncated toward zero rather than rounded. For example, a density
	 * of 2.625 gives dp16 = 42 and dp2 = (int) 5.25 = 5.
	 */
	public static void init(float density){
		UIStyle.density = density;
		dp2 	=  (int)(2 * density);
		dp4 	=  (int)(4 * density);
		dp8 	=  (int)(8 * density);
		dp16 	=  (int)(16 * density);
		dp20 	=  (int)(20 * density);
		dp24 	=  (int)(24 * density);
		dp32 	=  (int)(32 * density);
		dp48 	=  (int)(48 * density);
		dp56 	=  (int)(56 * density);
		
	}

	public static float getDensity(){
		return density;
	}


	public static CardView getCardView(Context context){
		CardView cardView = new CardView(context);
		cardView.setRadius(dp4);
		cardView.setCardBackgroundColor(Color.WHITE);

		// Elevation is set only on API 21 and later; earlier cards keep the library default.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			cardView.setCardElevation(dp2);
		}

		return cardView;
	}

	public static TextView getSectionHeaderTextView(Context context){
		TextView sectionHeaderTextView = new TextView(context);
		// The int passed to setTextSize is read as sp, so text follows the user's font-scale
		// setting.
		sectionHeaderTextView.setTextSize(16);
		sectionHeaderTextView.setTypeface(null,Typeface.BOLD);
		sectionHeaderTextView.setTextColor(UITheme.getColorPrimary());
		return sectionHeaderTextView;
	}

	public static TextView getLabelTextView(Context context){
		TextView labelTextView = new TextView(context);
		labelTextView.setTextSize(16);
		labelTextView.setTypeface(null,Typeface.NORMAL);
		labelTextView.setTextColor(UITheme.getTextColorSecondary());

		return labelTextView;
	}

	public static TextView getSecondaryTextView(Context context){
		TextView secondaryTextView = new TextView(context);
		secondaryTextView.setTextSize(14);
		secondaryTextView.setTypeface(null,Typeface.NORMAL);
		secondaryTextView.setTextColor(UITheme.getDividerColor());

		return secondaryTextView;
	}

	public static TextView getDetailLabelTextView(Context context){
		TextView labelTextView = new TextView(context);
		labelTextView.setTextSize(12);
		labelTextView.setTypeface(null,Typeface.NORMAL);
		labelTextView.setTextColor(UITheme.getTextColorSecondary());
		// Top padding only, so the label is separated from the row above it while sitting close to
		// its content below.
		labelTextView.setPadding(0, dp16, 0,0);
		return labelTextView;
	}

	public static TextView getDetailContentTextView(Context context){
		final int vPadding = dp16;
		TextView contentTextView = new TextView(context);
		contentTextView.setTextColor(UITheme.getTextColorPrimary());
		contentTextView.setMinHeight(dp48);
		contentTextView.setPadding(0, vPadding, 0, vPadding);
		contentTextView.setTextSize(16);
		contentTextView.setTypeface(null,Typeface.NORMAL);
		// Selectable text lets the user copy a detail value.
		contentTextView.setTextIsSelectable(true);
		return contentTextView;
	}

	public static TextView getListFirstRowTextView(Context context){
		TextView listFirstRowTextView = new TextView(context);
		listFirstRowTextView.setTextSize(16);
		listFirstRowTextView.setTypeface(null,Typeface.NORMAL);
		listFirstRowTextView.setTextIsSelectable(true);
		listFirstRowTextView.setTextColor(UITheme.getTextColorPrimary());
		return listFirstRowTextView;
	}


	public static TextView getListOtherRowTextView(Context context){
		TextView listFirstRowTextView = new TextView(context);
		listFirstRowTextView.setTextSize(14);
		listFirstRowTextView.setTypeface(null,Typeface.NORMAL);
		listFirstRowTextView.setTextIsSelectable(true);
		listFirstRowTextView.setTextColor(UITheme.getTextColorSecondary());
		return listFirstRowTextView;
	}
	
	
	
	public static ImageView getHomeIcons(Context context){
		ImageView iconImageView = new ImageView(context);
		// Fixed 24dp square in pixels; the colour filter tints the icon with the primary colour.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dp24, dp24);
		iconImageView.setLayoutParams(params);
		iconImageView.setColorFilter(UITheme.getColorPrimary());
		return iconImageView;
	}

	
	public static ViewGroup.LayoutParams getLayoutParam(){
		ViewGroup.LayoutParams layoutParam = new  ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return layoutParam; 
	}

	/**
	 * LinearLayout params, unlike getLayoutParam's plain ViewGroup params, can also carry weight
	 * and gravity.
	 */
	public static LinearLayout.LayoutParams getWidgetLayoutParam(){
		LinearLayout.LayoutParams layoutParam = new  LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return layoutParam; 
	}

	public static TextView getDivider(Context context){
		TextView divider = new TextView(context);
		// Integer division halves dp2. A density of 1.5 gives dp2 = 3 and a 1px line; a density of
		// 3 gives dp2 = 6 and a 3px line.
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2/2));
		divider.setBackgroundColor(UITheme.getDividerColor());
		divider.setDrawingCacheEnabled(true);
		return divider;
	}

	public static Toolbar getToolBar(final Context context){
		Toolbar toolbar = new Toolbar(context);

		// On API 21 and later, the plain toolbar created above is replaced by one built with the
		// material light theme, which gets elevation, a title style and a popup theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			toolbar = new Toolbar(context,null ,android.R.style.Theme_Material_Light_DarkActionBar);
			toolbar.setElevation(dp2);
			toolbar.setTitleTextAppearance(context, android.R.style.TextAppearance_Material_Widget_Toolbar_Title);
			toolbar.setPopupTheme(android.R.style.ThemeOverlay_Material_Light);
		}
		
		toolbar.setMinimumHeight(dp56);
		boolean demoMode = false;
		String title = "";
		
		// If DBException is thrown, demoMode stays false and the title stays empty. A null name
		// part becomes "", so a first name "A" with a null last name gives the title "A ".
		try {
			demoMode = UserSettingsManager.getInstance().getDemoMode();
			String					fname = UserSettingsManager.getInstance().getFirstName()!=null ? UserSettingsManager.getInstance().getFirstName() : "";
			String					lname = UserSettingsManager.getInstance().getLastName()!=null ? UserSettingsManager.getInstance().getLastName() : "";
			title = fname+" "+lname; 
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		// In demo mode the fixed title replaces the user's name.
		if(demoMode)
			toolbar.setTitle("DEMO");
		else
		toolbar.setTitle(title);
		
		toolbar.setBackgroundColor(UITheme.getColorPrimary());
		
		// The icon stream is decoded into a Drawable, and the cast assumes that decoding yields a
		// BitmapDrawable.
		Drawable tempDraw = Drawable.createFromStream(IconHelper.getIcon("ic_action_back.png"), "");
		Bitmap bitmap = ((BitmapDrawable)tempDraw).getBitmap();
		// Scaled to a dp24 pixel square without filtering, so the scaled edges are not smoothed.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, dp24, dp24, false);
		toolbar.setNavigationIcon(new BitmapDrawable(context.getResources(), bitmapResized));
		toolbar.setNavigationContentDescription("Back");
		
		// MULTIPLY mode blends the icon's pixels with the theme text colour so the icon matches
		// the title.
		if(toolbar.getNavigationIcon()!=null)
			toolbar.getNavigationIcon().setColorFilter(UITheme.getTextColor(), PorterDuff.Mode.MULTIPLY);
		
		if(toolbar.getOverflowIcon() != null)
			toolbar.getOverflowIcon().setColorFilter(UITheme.getTextColor(), PorterDuff.Mode.MULTIPLY);
		
		toolbar.setTitleTextColor(UITheme.getTextColor());
		return toolbar;
	}
	
	
	public static ImageView getSAPLoginIcon(Context context){
		// Logo sizes are derived from density directly instead of the dp fields. This one is
		// 240×120 dp, which is 480×240 px at a density of 2.
		final int width = (int)(240 * density);
		final int height = (int)(120 * density);
		
		ImageView imageViewLogin = new ImageView(context);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, height);
		imageViewLogin.setLayoutParams(params);
		imageViewLogin.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("sap_login.png"), ""));
		return imageViewLogin;
	}
	
	
	public static ImageView getADSLoginIcon(Context context){
		final int width = (int)(120 * density);
		final int height = (int)(120 * density);
		
		ImageView imageViewLogin = new ImageView(context);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, height);
		imageViewLogin.setLayoutParams(params);
		imageViewLogin.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ads_login.png"), ""));
		return imageViewLogin;
	}
	
	
	public static ImageView getCynodexLoginIcon(Context context){
		final int width = (int)(120 * density);
		final int height = (int)(120 * density);
		
		ImageView imageViewLogin = new ImageView(context);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, height);
		imageViewLogin.setLayoutParams(params);
		imageViewLogin.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_icon_64.png"), ""));
		return imageViewLogin;
	}
	
	/**
	 * Uses the same image file as the large blue logo, only at half its size.
	 */
	public static ImageView getCynodexHomeIconSmall(Context context){
		final int width = (int)(100 * density);
		final int height = (int)(50 * density);
		
		ImageView imageViewLogin = new ImageView(context);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, height);
		imageViewLogin.setLayoutParams(params);
		imageViewLogin.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_logo.png"), ""));
		return imageViewLogin;
	}
	
	public static ImageView getCynodexHomeIconLargeBlue(Context context){
		final int width = (int)(250 * density);
		final int height = (int)(125 * density);
		
		ImageView imageViewLogin = new ImageView(context);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, height);
		imageViewLogin.setLayoutParams(params);
		imageViewLogin.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_logo.png"), ""));
		return imageViewLogin;
	}
	
	public static ImageView getCynodexHomeIconLargeWhite(Context context){
		final int width = (int)(250 * density);
		final int height = (int)(125 * density);
		
		ImageView imageViewLogin = new ImageView(context);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, height);
		imageViewLogin.setLayoutParams(params);
		// Only the white variant loads a separate image file.
		imageViewLogin.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_logo_white.png"), ""));
		return imageViewLogin;
	}
	
	public static Drawable getButtonBG(){
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		// The corner radius is in raw pixels, not scaled by density, so corners look smaller on
		// denser screens.
		shape.setCornerRadius(20);
		shape.setColor(UITheme.getColorPrimary());
		return shape;
	}
	
	public static Drawable getButtonBGDisabled(){
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(20);
		// The disabled background keeps the same shape but uses the divider colour instead of the
		// primary colour.
		shape.setColor(UITheme.getDividerColor());
		
		return shape;
	}
}
