// Stand-in for the Kotlin Android Extensions' synthetic views of activity_add_goods: each found by its id.
package kotlinx.android.synthetic.main.activity_add_goods

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.galranex.pay.R

val Activity.spt_img: ImageView get() = findViewById<ImageView>(R.id.spt_img)
val Activity.addpicture_btn: View get() = findViewById<View>(R.id.addpicture_btn)
val Activity.backbtn: View get() = findViewById<View>(R.id.backbtn)
val Activity.tv_next: View get() = findViewById<View>(R.id.tv_next)
val Activity.goods_name: EditText get() = findViewById<EditText>(R.id.goods_name)
val Activity.goods_price: EditText get() = findViewById<EditText>(R.id.goods_price)
