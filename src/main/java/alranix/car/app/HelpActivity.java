/*
 * Shows the help layout and closes itself when the back image is tapped, looking views up through
 * a per-activity cache.
 */
package alranix.car.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import alranix.car.app.fcar.R;

import java.util.HashMap;

public final class HelpActivity extends android.support.v7.app.AppCompatActivity {
   private HashMap viewCache;

   /**
    * Finds a view once and keeps it by id in a map created on first use; a null result is stored
    * too, but it reads as a miss, so the next call searches again.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cached = (View)this.viewCache.get(Integer.valueOf(id));
      View view = cached;
      if(cached == null) {
         cached = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), cached);
         view = cached;
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_help);
      ((ImageView)this.findCachedView(ViewIds.Ids.ivBack)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HelpActivity.this.finish();
         }
      });
   }
}
