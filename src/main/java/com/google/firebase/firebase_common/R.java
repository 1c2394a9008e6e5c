package com.google.firebase.firebase_common;

@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class attr {
    
	  /**Refers to an array resource of extra certification hashes. This is used to verify the identity of the specified provider.**/
	  public static final int fontProviderCerts=0x7f030126;
	  /**Reference to a font resource.**/
	  public static final int font=0x7f030123;
	  /**Queries to use to find font files from provider.**/
	  public static final int fontProviderQuery=0x7f03012a;
	  /**Refers to the font weight to load from the font provider.**/
	  public static final int fontWeight=0x7f03012d;
	  /**The authority of the font provider.**/
	  public static final int fontProviderAuthority=0x7f030125;
	  /**Refers to the style, e.g. `normal`, `italic`, to load from the font provider.**/
	  public static final int fontStyle=0x7f03012b;
	  /**The package of the font provider.**/
	  public static final int fontProviderPackage=0x7f030129;
	  /**The blocking behavior of queries to the font provider.**/
	  public static final int fontProviderFetchStrategy=0x7f030127;
	  /**Timeout period for the font provider call in milliseconds.**/
	  public static final int fontProviderFetchTimeout=0x7f030128;

	  private attr() {}
  }
  public static final class bool {
    
	  public static final int abc_action_bar_embed_tabs=0x7f040000;

	  private bool() {}
  }
  public static final class color {
    
	  /**Icon background notification color.**/
	  public static final int notification_icon_bg_color=0x7f050084;
	  public static final int notification_action_color_filter=0x7f050083;
	  public static final int secondary_text_default_material_light=0x7f05009e;
	  public static final int notification_material_background_media_default_color=0x7f050085;
	  public static final int primary_text_default_material_dark=0x7f05008b;
	  public static final int secondary_text_default_material_dark=0x7f05009d;
	  public static final int ripple_material_light=0x7f05009a;

	  private color() {}
  }
  public static final class dimen {
    
	  public static final int notification_action_icon_size=0x7f0600cf;
	  public static final int compat_button_inset_horizontal_material=0x7f060053;
	  public static final int notification_big_circle_margin=0x7f0600d1;
	  public static final int notification_small_icon_background_padding=0x7f0600d9;
	  public static final int notification_main_column_padding_top=0x7f0600d5;
	  public static final int notification_media_narrow_margin=0x7f0600d6;
	  public static final int notification_large_icon_width=0x7f0600d4;
	  public static final int notification_right_icon_size=0x7f0600d7;
	  public static final int notification_subtext_size=0x7f0600db;
	  public static final int notification_small_icon_size_as_large=0x7f0600da;
	  public static final int notification_large_icon_height=0x7f0600d3;
	  public static final int notification_action_text_size=0x7f0600d0;
	  public static final int notification_content_margin_start=0x7f0600d2;
	  public static final int compat_button_padding_vertical_material =0x7f060056;
	  public static final int notification_top_pad=0x7f0600dc;
	  public static final int compat_button_padding_horizontal_material=0x7f060055;
	  public static final int notification_top_pad_large_text=0x7f0600dd;
	  public static final int compat_button_inset_vertical_material=0x7f060054;
	  public static final int compat_control_corner_material=0x7f060057;
	  public static final int notification_right_side_padding_top=0x7f0600d8;

	  private dimen() {}
  }
  public static final class drawable {
    
	  public static final int notification_action_background=0x7f0700b2;
	  public static final int notification_icon_background=0x7f0700b9;
	  public static final int notification_bg_low_pressed=0x7f0700b6;
	  public static final int notification_bg=0x7f0700b3;
	  public static final int notification_bg_low_normal=0x7f0700b5;
	  public static final int notification_template_icon_bg=0x7f0700ba;
	  public static final int notification_tile_bg=0x7f0700bc;
	  public static final int notification_template_icon_low_bg=0x7f0700bb;
	  public static final int notify_panel_notification_icon_bg=0x7f0700bd;
	  public static final int notification_bg_normal_pressed=0x7f0700b8;
	  public static final int notification_bg_low=0x7f0700b4;
	  public static final int notification_bg_normal=0x7f0700b7;

	  private drawable() {}
  }
  public static final class id {
    
	  public static final int normal=0x7f080184;
	  public static final int async=0x7f08003b;
	  public static final int action_text=0x7f080023;
	  public static final int end_padder=0x7f0800d1;
	  public static final int line3=0x7f08014d;
	  public static final int text2=0x7f08022c;
	  public static final int actions=0x7f080024;
	  public static final int right_icon=0x7f0801cc;
	  public static final int notification_main_column=0x7f080186;
	  public static final int chronometer=0x7f080080;
	  public static final int icon=0x7f08012a;
	  public static final int icon_group=0x7f08012b;
	  public static final int info=0x7f080136;
	  public static final int italic=0x7f08013b;
	  public static final int text=0x7f08022b;
	  public static final int notification_main_column_container=0x7f080187;
	  public static final int line1=0x7f08014c;
	  public static final int action0=0x7f080012;
	  public static final int action_divider=0x7f08001c;
	  public static final int media_actions=0x7f080166;
	  public static final int right_side=0x7f0801cd;
	  public static final int forever=0x7f080112;
	  public static final int action_image=0x7f08001d;
	  public static final int time=0x7f080237;
	  public static final int blocking=0x7f080057;
	  public static final int title=0x7f080239;
	  public static final int notification_background=0x7f080185;
	  public static final int cancel_action=0x7f08006c;
	  public static final int status_bar_latest_event_content=0x7f080212;
	  public static final int action_container=0x7f08001a;

	  private id() {}
  }
  public static final class integer {
    
	  public static final int google_play_services_version=0x7f090008;
	  public static final int status_bar_notification_info_maxnum=0x7f09000f;
	  public static final int cancel_button_image_alpha=0x7f090004;

	  private integer() {}
  }
  public static final class layout {
    
	  public static final int notification_template_custom_big=0x7f0b00c4;
	  public static final int notification_action=0x7f0b00bc;
	  public static final int notification_template_media=0x7f0b00c7;
	  public static final int notification_media_cancel_action=0x7f0b00bf;
	  public static final int notification_template_big_media_narrow_custom=0x7f0b00c3;
	  public static final int notification_template_part_time=0x7f0b00ca;
	  public static final int notification_action_tombstone=0x7f0b00bd;
	  public static final int notification_template_lines_media=0x7f0b00c6;
	  public static final int notification_template_media_custom=0x7f0b00c8;
	  public static final int notification_template_icon_group=0x7f0b00c5;
	  public static final int notification_template_big_media_narrow=0x7f0b00c2;
	  public static final int notification_template_part_chronometer=0x7f0b00c9;
	  public static final int notification_template_big_media_custom=0x7f0b00c1;
	  public static final int notification_template_big_media=0x7f0b00c0;
	  public static final int notification_media_action=0x7f0b00be;

	  private layout() {}
  }
  public static final class string {
    
	  public static final int common_google_play_services_unknown_issue=0x7f0e0080;
	  public static final int status_bar_notification_info_overflow=0x7f0e017b;

	  private string() {}
  }
  public static final class style {
    
	  public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0f011f;
	  public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0f0121;
	  public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0f0124;
	  public static final int TextAppearance_Compat_Notification=0x7f0f011d;
	  public static final int TextAppearance_Compat_Notification_Line2=0x7f0f0120;
	  public static final int TextAppearance_Compat_Notification_Info=0x7f0f011e;
	  public static final int Widget_Compat_NotificationActionContainer=0x7f0f01cc;
	  public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0f0126;
	  public static final int TextAppearance_Compat_Notification_Time=0x7f0f0123;
	  public static final int TextAppearance_Compat_Notification_Title=0x7f0f0125;
	  public static final int TextAppearance_Compat_Notification_Media=0x7f0f0122;
	  public static final int Widget_Compat_NotificationActionText=0x7f0f01cd;

	  private style() {}
  }
  public static final class styleable {
    
	  /**
	   * Attributes that can be used with a FontFamily.<br>
	   * See {@link #FontFamily_fontProviderAuthority},
	   * {@link #FontFamily_fontProviderCerts},
	   * {@link #FontFamily_fontProviderFetchStrategy},
	   * {@link #FontFamily_fontProviderFetchTimeout},
	   * {@link #FontFamily_fontProviderPackage},
	   * {@link #FontFamily_fontProviderQuery}
	   */
	  public static final int[] FontFamily={
		  0x7f030125,0x7f030126,0x7f030127,0x7f030128,
		  0x7f030129,0x7f03012a
	  };
	  
	  /**
	   * Attributes that can be used with a FontFamilyFont.<br>
	   * See {@link #FontFamilyFont_font}, {@link #FontFamilyFont_fontStyle},
	   * {@link #FontFamilyFont_android_font},
	   * {@link #FontFamilyFont_android_fontWeight},
	   * {@link #FontFamilyFont_android_fontStyle},
	   * {@link #FontFamilyFont_android_ttcIndex},
	   * {@link #FontFamilyFont_android_fontVariationSettings},
	   * {@link #FontFamilyFont_fontVariationSettings},
	   * {@link #FontFamilyFont_fontWeight}, {@link #FontFamilyFont_ttcIndex}
	   */
	  public static final int[] FontFamilyFont={
		  0x01010532,0x01010533,0x0101053f,0x0101056f,
		  0x01010570,0x7f030123,0x7f03012b,0x7f03012c,
		  0x7f03012d,0x7f03028c
	  };
	  
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontProviderAuthority}
	   * attribute's value can be found in the {@link #FontFamily} array.
	   *
	   * <p>Must be a string. The name of a provider authority for the content
	   * provider from which to retrieve the font.
	   */
	  public static final int FontFamily_fontProviderAuthority=0;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontProviderCerts}
	   * attribute's value can be found in the {@link #FontFamily} array.
	   *
	   * <p>Must be a reference to an array resource. Contains additional
	   * certification
	   * hashes used to verify the response from the content provider.
	   */
	  public static final int FontFamily_fontProviderCerts=1;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontProviderFetchStrategy}
	   * attribute's value can be found in the {@link #FontFamily} array.
	   *
	   * <p>Must be an integer value, such as "<code>blockingBehavior</code>".
	   * Indicate the blocking behavior of queries to the provider.
	   * Must be one of the following constant values.</p>
	   *
	   * <table>
	   * <colgroup align="left" />
	   * <colgroup align="left" />
	   * <colgroup align="left" />
	   * <thead>
	   * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
	   * </thead>
	   * <tr><td><code>async</code></td><td>0</td><td></td></tr>
	   * <tr><td><code>blocking</code></td><td>1</td><td></td></tr>
	   * </table>
	   */
	  public static final int FontFamily_fontProviderFetchStrategy=2;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontProviderFetchTimeout}
	   * attribute's value can be found in the {@link #FontFamily} array.
	   *
	   * <p>Must be an integer value, such as "<code>timeout</code>".
	   * The number of miliseconds for the provider to respond.
	   */
	  public static final int FontFamily_fontProviderFetchTimeout=3;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontProviderPackage}
	   * attribute's value can be found in the {@link #FontFamily} array.
	   *
	   * <p>Must be a string. The package of a provider for the content provider
	   * from which to retrieve the font.
	   */
	  public static final int FontFamily_fontProviderPackage=4;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontProviderQuery}
	   * attribute's value can be found in the {@link #FontFamily} array.
	   *
	   * <p>Must be a string. The query for the content provider
	   * from which to retrieve the font.
	   */
	  public static final int FontFamily_fontProviderQuery=5;
	  
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#font}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be a reference to another resource, in the form "
	   * <code>@[package:]type:name</code>" or to a theme attribute in the form
	   * "<code>?[package:][type:]name</code>".
	   * Reference to a font resource.
	   */
	  public static final int FontFamilyFont_font=5;
	  
	  /**
	   * <p>This symbol is the offset where the {@link android.R.attr#font}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be a reference to another resource, in the form "
	   * <code>@[package:]type:name</code>" or to a theme attribute in the form
	   * "<code>?[package:][type:]name</code>".
	   * Must be a reference to a font file.
	   */
	  public static final int FontFamilyFont_android_font=0;
	  
	  /**
	   * <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be an integer value, such as "<code>style</code>".
	   * Style of the font. Will be used for resolving a font including
	   * specifying the italic axis to be 1 for italic, or 0 for upright
	   */
	  public static final int FontFamilyFont_android_fontStyle=2;
	  
	  /**
	   * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be a string. Property string representation for font-variation-settings.
	   */
	  public static final int FontFamilyFont_android_fontVariationSettings=4;
	  
	  /**
	   * <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be an integer value, such as "<code>weight</code>".
	   * Weight of the font in opentype values in [1, 1000]
	   */
	  public static final int FontFamilyFont_android_fontWeight=1;
	  
	  /**
	   * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be an integer value, such as "<code>ttcIndex</code>".
	   * Index of the font in its ttc container.
	   */
	  public static final int FontFamilyFont_android_ttcIndex=3;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontStyle}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be an integer value, such as "<code>fontStyle</code>".
	   * Sets the font style(normal, italic) to load from font provider.
	   */
	  public static final int FontFamilyFont_fontStyle=6;
	  
	  /**
	   * <p>This symbol is the offset where the {@code fontVariationSettings}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be a string. Sets the font variation settings to load from font provider.
	   * The format is the same as android:fontVariationSettings attribute.
	   */
	  public static final int FontFamilyFont_fontVariationSettings=7;
	  
	  /**
	   * <p>This symbol is the offset where the {@link com.google.firebase.firebase_common
	   * .R.attr#fontWeight}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>May be an integer value, such as "<code>100</code>".
	   * Sets the font weight to load from font provider.
	   */
	  public static final int FontFamilyFont_fontWeight=8;
	  
	  /**
	   * <p>This symbol is the offset where the {@code ttcIndex}
	   * attribute's value can be found in the {@link #FontFamilyFont} array.
	   *
	   * <p>Must be an integer value, such as "<code>ttcIndex</code>".
	   * Sets the index of font collection entry to load from font provider.
	   */
	  public static final int FontFamilyFont_ttcIndex=9;

	  private styleable() {}
  }
}
