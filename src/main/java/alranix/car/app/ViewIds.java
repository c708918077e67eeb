/*
 * Holds int constants, one per name, some of which SetttingActivity passes to findCachedView and
 * so on to findViewById to locate views in its inflated layout. Each constant is static final with
 * a literal initializer, so the Java compiler copies its value into every class that reads it. A
 * changed value therefore only reaches a caller once that caller is recompiled. The outer ViewIds
 * class has no members besides the nested Ids class, so callers always write ViewIds.Ids.name.
 */
package alranix.car.app;

/**
 * Acts only as an enclosing name for Ids and is final, so it cannot be subclassed.
 */
public final class ViewIds {
   /**
    * A static nested class, so its constants are read without any instance of ViewIds or Ids; it
    * declares nothing but constants.
    */
   public static final class Ids {
      /**
       * Values rise by exactly one per line from here to the end, and the names are sorted with
       * the all-uppercase ones first. That keeps every value distinct, which findCachedView relies
       * on, since its cache is keyed by the value alone and two names sharing a value would
       * receive the same View.
       */
      public static final int ALT = 2131165184;
      public static final int CTRL = 2131165185;
      public static final int FUNCTION = 2131165186;
      public static final int META = 2131165187;
      public static final int SHIFT = 2131165188;
      public static final int SYM = 2131165189;
      /**
       * The lowercase names begin here and keep the one-per-line step; for example, action_bar is
       * 2131165190, which is ALT plus 6.
       */
      public static final int action_bar = 2131165190;
      public static final int action_bar_activity_content = 2131165191;
      public static final int action_bar_container = 2131165192;
      public static final int action_bar_root = 2131165193;
      public static final int action_bar_spinner = 2131165194;
      public static final int action_bar_subtitle = 2131165195;
      public static final int action_bar_title = 2131165196;
      public static final int action_container = 2131165197;
      public static final int action_context_bar = 2131165198;
      public static final int action_divider = 2131165199;
      public static final int action_image = 2131165200;
      public static final int action_menu_divider = 2131165201;
      public static final int action_menu_presenter = 2131165202;
      public static final int action_mode_bar = 2131165203;
      public static final int action_mode_bar_stub = 2131165204;
      public static final int action_mode_close_button = 2131165205;
      public static final int action_text = 2131165206;
      public static final int actions = 2131165207;
      public static final int activity_chooser_view_content = 2131165208;
      public static final int add = 2131165209;
      public static final int alertTitle = 2131165210;
      public static final int all = 2131165211;
      public static final int always = 2131165212;
      public static final int async = 2131165213;
      public static final int barBottom = 2131165214;
      public static final int barMediaBottom = 2131165215;
      public static final int barTop = 2131165216;
      public static final int barrier = 2131165217;
      public static final int beginning = 2131165218;
      public static final int bgBottom = 2131165219;
      public static final int bgTop = 2131165220;
      public static final int blocking = 2131165221;
      public static final int bottom = 2131165222;
      public static final int btCancel = 2131165223;
      public static final int btDelete = 2131165224;
      public static final int btPlay = 2131165225;
      public static final int btShare = 2131165226;
      public static final int buttonPanel = 2131165227;
      public static final int center = 2131165228;
      public static final int center_horizontal = 2131165229;
      public static final int center_vertical = 2131165230;
      public static final int chains = 2131165231;
      public static final int checkbox = 2131165232;
      public static final int chronometer = 2131165233;
      public static final int clip_horizontal = 2131165234;
      public static final int clip_vertical = 2131165235;
      public static final int collapseActionView = 2131165236;
      public static final int contentPanel = 2131165237;
      public static final int custom = 2131165238;
      public static final int customPanel = 2131165239;
      public static final int decor_content_parent = 2131165240;
      public static final int default_activity_button = 2131165241;
      public static final int dimensions = 2131165242;
      public static final int direct = 2131165243;
      public static final int disableHome = 2131165244;
      public static final int edit_query = 2131165245;
      public static final int end = 2131165246;
      public static final int expand_activities_button = 2131165247;
      public static final int expanded_menu = 2131165248;
      public static final int fill = 2131165249;
      public static final int fill_horizontal = 2131165250;
      public static final int fill_vertical = 2131165251;
      public static final int forever = 2131165252;
      public static final int glVideo = 2131165253;
      public static final int glView = 2131165254;
      public static final int gone = 2131165255;
      public static final int home = 2131165256;
      public static final int homeAsUp = 2131165257;
      public static final int icon = 2131165258;
      public static final int icon_group = 2131165259;
      public static final int ifRoom = 2131165260;
      public static final int image = 2131165261;
      public static final int info = 2131165262;
      public static final int invisible = 2131165263;
      public static final int italic = 2131165264;
      public static final int item_touch_helper_previous_elevation = 2131165265;
      /**
       * SetttingActivity looks up ivAutoClose and the next entry, ivAutoOpen, as ImageView
       * switches. The cast there throws ClassCastException if the view carrying either id in
       * activity_settting is of another type.
       */
      public static final int ivAutoClose = 2131165266;
      public static final int ivAutoOpen = 2131165267;
      /**
       * A click on ivBack finishes SetttingActivity. The view must be an ImageView, because the
       * lookup result is cast to one before the listener is set.
       */
      public static final int ivBack = 2131165268;
      public static final int ivCtrl = 2131165269;
      public static final int ivFile = 2131165270;
      public static final int ivMediaBack = 2131165271;
      public static final int ivMirror = 2131165272;
      public static final int ivPlay = 2131165273;
      /**
       * The switch SetttingActivity binds to the HD preview flag in AppSettings; its click handler
       * reads, negates and stores that flag.
       */
      public static final int ivPreview = 2131165274;
      public static final int ivRecord = 2131165275;
      /**
       * Bound to the line-visible flag through isLineVisible and setLineVisible. Its value is
       * ivPreview plus 2, and the two must stay distinct, or the cache would hand whichever view
       * was found first to both lookups.
       */
      public static final int ivReverse = 2131165276;
      public static final int ivWIFI = 2131165277;
      public static final int iv_image = 2131165278;
      public static final int iv_video_flag = 2131165279;
      public static final int left = 2131165280;
      public static final int line1 = 2131165281;
      public static final int line3 = 2131165282;
      public static final int listMode = 2131165283;
      public static final int list_item = 2131165284;
      public static final int message = 2131165285;
      public static final int middle = 2131165286;
      public static final int multiply = 2131165287;
      public static final int never = 2131165288;
      public static final int none = 2131165289;
      public static final int normal = 2131165290;
      public static final int notification_background = 2131165291;
      public static final int notification_main_column = 2131165292;
      public static final int notification_main_column_container = 2131165293;
      public static final int packed = 2131165294;
      public static final int parent = 2131165295;
      public static final int parentPanel = 2131165296;
      public static final int percent = 2131165297;
      public static final int progress_circular = 2131165298;
      public static final int progress_horizontal = 2131165299;
      public static final int radio = 2131165300;
      public static final int right = 2131165301;
      public static final int right_icon = 2131165302;
      public static final int right_side = 2131165303;
      public static final int rvMedia = 2131165304;
      public static final int screen = 2131165305;
      public static final int scrollIndicatorDown = 2131165306;
      public static final int scrollIndicatorUp = 2131165307;
      public static final int scrollView = 2131165308;
      public static final int search_badge = 2131165309;
      public static final int search_bar = 2131165310;
      public static final int search_button = 2131165311;
      public static final int search_close_btn = 2131165312;
      public static final int search_edit_frame = 2131165313;
      public static final int search_go_btn = 2131165314;
      public static final int search_mag_icon = 2131165315;
      public static final int search_plate = 2131165316;
      public static final int search_src_text = 2131165317;
      public static final int search_voice_btn = 2131165318;
      public static final int seekBar = 2131165319;
      public static final int select_dialog_listview = 2131165320;
      public static final int shortcut = 2131165321;
      public static final int showCustom = 2131165322;
      public static final int showHome = 2131165323;
      public static final int showTitle = 2131165324;
      public static final int spacer = 2131165325;
      public static final int split_action_bar = 2131165326;
      public static final int spread = 2131165327;
      public static final int spread_inside = 2131165328;
      public static final int src_atop = 2131165329;
      public static final int src_in = 2131165330;
      public static final int src_over = 2131165331;
      public static final int standard = 2131165332;
      public static final int start = 2131165333;
      public static final int submenuarrow = 2131165334;
      public static final int submit_area = 2131165335;
      public static final int tabMode = 2131165336;
      public static final int tag_transition_group = 2131165337;
      public static final int text = 2131165338;
      public static final int text2 = 2131165339;
      public static final int textSpacerNoButtons = 2131165340;
      public static final int textSpacerNoTitle = 2131165341;
      public static final int time = 2131165342;
      public static final int title = 2131165343;
      public static final int titleDividerNoCustom = 2131165344;
      public static final int title_template = 2131165345;
      public static final int top = 2131165346;
      public static final int topBar = 2131165347;
      public static final int topPanel = 2131165348;
      /**
       * tvAutoClose through tvTotalTime share the tv prefix. Of these, SetttingActivity looks up
       * only tvHelp, further down.
       */
      public static final int tvAutoClose = 2131165349;
      public static final int tvAutoOpen = 2131165350;
      public static final int tvCurTime = 2131165351;
      /**
       * tvHelp is cast to TextView in SetttingActivity, and a click on it starts HelpActivity with
       * an explicit Intent.
       */
      public static final int tvHelp = 2131165352;
      public static final int tvName = 2131165353;
      public static final int tvNone = 2131165354;
      public static final int tvPreview = 2131165355;
      public static final int tvReverse = 2131165356;
      public static final int tvTime = 2131165357;
      public static final int tvTotalTime = 2131165358;
      public static final int uniform = 2131165359;
      public static final int up = 2131165360;
      public static final int useLogo = 2131165361;
      public static final int vCenter = 2131165362;
      public static final int withText = 2131165363;
      public static final int wrap = 2131165364;
      /**
       * The last entry, 2131165365, is ALT plus 181, so the table holds 182 consecutive values
       * with no gaps; a new entry kept in name order would shift every value after it.
       */
      public static final int wrap_content = 2131165365;
   }
}
