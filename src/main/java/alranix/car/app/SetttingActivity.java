/*
 * Builds a settings screen: it inflates activity_settting, wires a back icon and a help link, and
 * shows four on/off icons. Each icon mirrors a boolean flag held by AppSettings. Every view lookup
 * goes through findCachedView, which keeps each found View in a HashMap keyed by id. onCreate must
 * inflate the layout before initListeners runs, because the lookups search the inflated content.
 * Tapping a switch reads its flag, stores the opposite value and redraws that icon, so the icon
 * and the stored flag stay matched.
 */
package alranix.car.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import alranix.car.app.fcar.R;
import alranix.car.app.prefs.AppSettings;

import java.util.HashMap;

public final class SetttingActivity extends android.support.v7.app.AppCompatActivity {
   /**
    * Created on the first findCachedView call and mapped from a boxed view id to the View found
    * for it; it lives as long as the activity.
    */
   private HashMap viewCache;

   /**
    * Chooses between the two drawables from the flag, so true gives switch_on and false gives
    * switch_off; the same path serves the first paint and every later toggle.
    */
   private final void setSwitchIcon(ImageView view, boolean enable) {
      view.setImageResource(enable?R.drawable.switch_on:R.drawable.switch_off);
   }

   /**
    * Requires setContentView to have run first. It paints each switch from its stored value and
    * then attaches click handlers that change the value.
    */
   private final void initListeners() {
      ((ImageView)this.findCachedView(ViewIds.Ids.ivBack)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            SetttingActivity.this.finish();
         }
      });
      ((TextView)this.findCachedView(ViewIds.Ids.tvHelp)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            SetttingActivity.this.startActivity(new Intent(SetttingActivity.this, HelpActivity.class));
         }
      });
      // Paints each switch once from the current setting before any click can happen, so the
      // screen opens showing the stored state rather than the layout's default image.
      ImageView switchView = (ImageView)this.findCachedView(ViewIds.Ids.ivReverse);
      // Intrinsics throws IllegalStateException naming "ivReverse" if the layout holds no view
      // with this id, instead of failing later inside setSwitchIcon.
      Intrinsics.checkExpressionValueIsNotNull(switchView, "ivReverse");
      this.setSwitchIcon(switchView, AppSettings.instance.isLineVisible(this));
      switchView = (ImageView)this.findCachedView(ViewIds.Ids.ivPreview);
      Intrinsics.checkExpressionValueIsNotNull(switchView, "ivPreview");
      this.setSwitchIcon(switchView, AppSettings.instance.isHdPreview(this));
      switchView = (ImageView)this.findCachedView(ViewIds.Ids.ivAutoOpen);
      Intrinsics.checkExpressionValueIsNotNull(switchView, "ivAutoOpen");
      this.setSwitchIcon(switchView, AppSettings.instance.isWifiAutoOpen(this));
      switchView = (ImageView)this.findCachedView(ViewIds.Ids.ivAutoClose);
      Intrinsics.checkExpressionValueIsNotNull(switchView, "ivAutoClose");
      this.setSwitchIcon(switchView, AppSettings.instance.isWifiAutoClose(this));
      ((ImageView)this.findCachedView(ViewIds.Ids.ivReverse)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            // Toggle pattern shared by all four handlers: read the flag, write its negation, then
            // redraw with that same negated value. For example, a stored true is saved as false
            // and the icon becomes switch_off without reading the setting back.
            boolean enabled = AppSettings.instance.isLineVisible(SetttingActivity.this);
            AppSettings.instance.setLineVisible(SetttingActivity.this, !enabled);
            ImageView switchView = (ImageView)SetttingActivity.this.findCachedView(ViewIds.Ids.ivReverse);
            Intrinsics.checkExpressionValueIsNotNull(switchView, "ivReverse");
            // Reaches the private setSwitchIcon through the static applySwitchIcon helper, passing
            // the outer activity in explicitly.
            SetttingActivity.applySwitchIcon(SetttingActivity.this, switchView, !enabled);
         }
      });
      ((ImageView)this.findCachedView(ViewIds.Ids.ivPreview)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            boolean enabled = AppSettings.instance.isHdPreview(SetttingActivity.this);
            AppSettings.instance.setHdPreview(SetttingActivity.this, !enabled);
            ImageView switchView = (ImageView)SetttingActivity.this.findCachedView(ViewIds.Ids.ivPreview);
            Intrinsics.checkExpressionValueIsNotNull(switchView, "ivPreview");
            SetttingActivity.applySwitchIcon(SetttingActivity.this, switchView, !enabled);
         }
      });
      ((ImageView)this.findCachedView(ViewIds.Ids.ivAutoOpen)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            boolean enabled = AppSettings.instance.isWifiAutoOpen(SetttingActivity.this);
            AppSettings.instance.setWifiAutoOpen(SetttingActivity.this, !enabled);
            ImageView switchView = (ImageView)SetttingActivity.this.findCachedView(ViewIds.Ids.ivAutoOpen);
            Intrinsics.checkExpressionValueIsNotNull(switchView, "ivAutoOpen");
            SetttingActivity.applySwitchIcon(SetttingActivity.this, switchView, !enabled);
         }
      });
      ((ImageView)this.findCachedView(ViewIds.Ids.ivAutoClose)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            boolean enabled = AppSettings.instance.isWifiAutoClose(SetttingActivity.this);
            AppSettings.instance.setWifiAutoClose(SetttingActivity.this, !enabled);
            ImageView switchView = (ImageView)SetttingActivity.this.findCachedView(ViewIds.Ids.ivAutoClose);
            Intrinsics.checkExpressionValueIsNotNull(switchView, "ivAutoClose");
            SetttingActivity.applySwitchIcon(SetttingActivity.this, switchView, !enabled);
         }
      });
   }

   // Looks up a view by id once and keeps it for later calls.
   public View findCachedView(int id) {
      // Lazy creation means an activity that never looks up a view never allocates the map.
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view;
      View cached = (View)this.viewCache.get(Integer.valueOf(id));
      view = cached;
      // On a miss, findViewById searches the current content view and the result is stored. A null
      // result is stored too, and a later call with that id searches again because the stored
      // value reads back as null.
      if(cached == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Inflating here must come before initListeners, since every lookup there searches this
      // layout.
      this.setContentView(R.layout.activity_settting);
      this.initListeners();
   }

   /**
    * Static bridge that forwards to the private setSwitchIcon for the given activity, so the
    * anonymous click listeners can redraw an icon through it.
    */
   public static final void applySwitchIcon(SetttingActivity activity, ImageView iv, boolean on) {
      activity.setSwitchIcon(iv, on);
   }
}
