// Stand-in for AndroidX's AppCompatActivity, which is not served here: a plain Activity.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
