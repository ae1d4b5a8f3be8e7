/*
 * Decides whether paid widgets may show, using a server access frame cached in preferences.
 * decision and reconcilePaidProviders make the same checks: the cached ticket's owner and account
 * mode must match the current native account. The frame must have been stored in the current boot,
 * as recorded by recordClock. A trusted current time is the server check time plus the monotonic
 * time elapsed since receipt, and it is passed to WidgetAccessProof or PaidWidgetLifecycle.
 * enforce draws a locked view for denied widgets and flags the id, and wasLocked reads that flag
 * and clears it.
 */
package ua.callatix.pwa.parity

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.widget.RemoteViews
import org.json.JSONObject

object WidgetAccess {
    /**
     * Every failed check or parse gives UNKNOWN; only WidgetAccessProof.decide can return BLOCKED.
     */
    fun decision(c:Context,choice:WidgetChoice):WidgetAccessDecision{
        if(choice.tier==WidgetTier.FREE)return WidgetAccessDecision.ALLOWED
        val ticket=WidgetCache.ticket(c)?:return WidgetAccessDecision.UNKNOWN
        val owner=ticket.owner?:return WidgetAccessDecision.UNKNOWN
        val identity=NativeAccountScope.current(c)
        if(identity==null||identity.owner!=owner||identity.mode!=ticket.accountMode)return WidgetAccessDecision.UNKNOWN
        val p=prefs(c)
        val recorded=p.getLong("accessReceivedElapsed",-1L)
        val now=SystemClock.elapsedRealtime()
        val boot=boot(c)
        // Elapsed realtime restarts at boot, so the record counts only if it is not later than now
        // and its stored BOOT_COUNT matches; the defaults -1 and -2 make a missing record fail.
        if(recorded<0||now<recorded||boot<0||p.getInt("accessBoot",-2)!=boot)return WidgetAccessDecision.UNKNOWN
        return try{
            val frame=p.getString("frame",null)?:return WidgetAccessDecision.UNKNOWN
            val json=JSONObject(frame)
            require(json.optString("owner")==owner&&json.optString("accountMode")==ticket.accountMode)
            val access=json.getJSONObject("widgetAccess")
            require(access.getInt("schemaVersion")==1&&access.getString("owner")==owner)
            val checkedAt=number(access,"checkedAt")
            // The flags must be real JSON booleans, because getBoolean would also accept the
            // strings "true" and "false".
            require(checkedAt==json.getLong("serverTime")&&access.get("proKnown") is Boolean&&access.get("donateKnown") is Boolean)
            // For checkedAt 1,000,000, recorded 5,000 and now 65,000, trustedNow is 1,060,000;
            // addExact throws on overflow, and the catch turns that into UNKNOWN.
            WidgetAccessProof(
                owner,
                checkedAt,
                number(access,"proUntil"),
                number(access,"donateUntil"),
                access.getBoolean("proKnown"),
                access.getBoolean("donateKnown")
            ).decide(choice.tier,owner,Math.addExact(checkedAt,now-recorded))
        }catch(e:Throwable){WidgetAccessDecision.UNKNOWN}
    }
    /**
     * Returns false when access is ALLOWED so the caller draws the normal widget; otherwise it
     * installs the locked view and returns true. An unknown key also returns true, without drawing
     * anything.
     */
    fun enforce(c:Context,manager:AppWidgetManager,id:Int,key:String):Boolean{
        val choice=WidgetChoice.find(key)?:return true
        val decision=decision(c,choice)
        if(decision==WidgetAccessDecision.ALLOWED)return false
        val target=if(c.packageName=="ua.callatix.widget"||c.packageName.endsWith(".nativepreview"))"ua.callatix.pwa.parity.EmbeddedPwaActivity" else PwaActivity::class.java.name
        val open=Intent().setClassName(c,target).setAction("ua.callatix.pwa.parity.WIDGET_OPEN")
        // The widget id is the request code, which keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pending=PendingIntent.getActivity(c,id,open,PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val message=message(choice,decision)
        val view=RemoteViews(c.packageName,AppResourceIds.layout.widget_access_locked).apply{
            setTextViewText(AppResourceIds.id.widget_access_message,message)
            setTextColor(AppResourceIds.id.widget_access_message,-986136)
            setTextColor(AppResourceIds.id.widget_access_open,-4073062)
            setContentDescription(AppResourceIds.id.widget_access_root,"$message. Відкрити застосунок")
            setOnClickPendingIntent(AppResourceIds.id.widget_access_root,pending)
            // MINI hides the open label, but tapping the root still opens the app.
            setViewVisibility(AppResourceIds.id.widget_access_open,if(choice==WidgetChoice.MINI)android.view.View.GONE else android.view.View.VISIBLE)
        }
        // The lock flag is read once by wasLocked.
        c.getSharedPreferences("widget_access_render",Context.MODE_PRIVATE).edit().putBoolean("locked-$id",true).apply()
        manager.updateAppWidget(id,view)
        return true
    }
    /**
     * Makes no component change while WidgetLogout.awaitingAddress is true, on an account or boot
     * mismatch, or when the frame fails to parse, since plan is then null.
     */
    fun reconcilePaidProviders(c:Context){
        if(WidgetLogout.awaitingAddress(c))return
        val ticket=WidgetCache.ticket(c)?:return
        val owner=ticket.owner?:return
        val identity=NativeAccountScope.current(c)?:return
        if(identity.owner!=owner||identity.mode!=ticket.accountMode)return
        val p=prefs(c)
        val recorded=p.getLong("accessReceivedElapsed",-1L)
        val now=SystemClock.elapsedRealtime()
        val boot=boot(c)
        if(recorded<0L||now<recorded||p.getInt("accessBoot",-2)!=boot||boot<0)return
        val plan=try{
            val frame=p.getString("frame",null)?:return
            val json=JSONObject(frame)
            require(json.optString("owner")==owner&&json.optString("accountMode")==ticket.accountMode)
            val access=json.getJSONObject("widgetAccess")
            require(access.getInt("schemaVersion")==1&&access.getString("owner")==owner)
            val checkedAt=number(access,"checkedAt")
            require(checkedAt==json.getLong("serverTime")&&access.get("proKnown") is Boolean&&access.get("donateKnown") is Boolean)
            val proof=WidgetAccessProof(
                owner,checkedAt,number(access,"proUntil"),number(access,"donateUntil"),
                access.getBoolean("proKnown"),access.getBoolean("donateKnown")
            )
            // Server time of the check advanced by the monotonic time elapsed since it was received
            val trustedNow=Math.addExact(checkedAt,now-recorded)
            WidgetChoice.entries.filter{it.tier!=WidgetTier.FREE}.map{choice->
                val remove=access.opt(if(choice.tier==WidgetTier.PRO)"removeProWidgets" else "removeDonateWidgets")==true
                choice to PaidWidgetLifecycle.action(proof,owner,trustedNow,remove,choice.tier)
            }
        }catch(e:Throwable){null}
        plan?.forEach{(choice,action)->
            if(action!=WidgetProviderAction.KEEP){
                // REMOVE disables the component, any other action except KEEP enables it, and KEEP
                // leaves it untouched.
                val newState=if(action==WidgetProviderAction.REMOVE)PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                runCatching{
                    val component=choice.component(c)
                    // The state is set only when it differs, and DONT_KILL_APP keeps the process
                    // running. runCatching contains a failure to one component so the rest are
                    // still processed.
                    if(c.packageManager.getComponentEnabledSetting(component)!=newState)
                        c.packageManager.setComponentEnabledSetting(component,newState,PackageManager.DONT_KILL_APP)
                }
            }
        }
    }
    /**
     * Only writes to the given editor; the caller commits it alongside the frame these values
     * describe.
     */
    fun recordClock(c:Context,edit:SharedPreferences.Editor){
        edit.putLong("accessReceivedElapsed",SystemClock.elapsedRealtime()).putInt("accessBoot",boot(c))
    }
    /**
     * Reading also clears the flag, so each lock set by enforce is reported true once.
     */
    fun wasLocked(c:Context,id:Int):Boolean{
        val p=c.getSharedPreferences("widget_access_render",Context.MODE_PRIVATE)
        val locked=p.getBoolean("locked-$id",false)
        if(locked)p.edit().remove("locked-$id").apply()
        return locked
    }
    /**
     * Gives -1 when BOOT_COUNT cannot be read, which both access paths treat as unusable.
     */
    private fun boot(c:Context)=runCatching{
        Settings.Global.getInt(c.contentResolver,Settings.Global.BOOT_COUNT)
    }.getOrDefault(-1)
    private fun prefs(c:Context)=c.getSharedPreferences("android_widgets",Context.MODE_PRIVATE)
    /**
     * Only integral JSON values pass; a double or a string throws, and the callers catch that.
     */
    private fun number(json:JSONObject,name:String):Long{
        val value=json.get(name)
        require(value is Long||value is Int)
        return (value as Number).toLong()
    }
    /**
     * UNKNOWN gives the load-failure text for every tier; a BLOCKED PRO widget gets the Pro text
     * and DONATE falls through to else.
     */
    fun message(choice:WidgetChoice,decision:WidgetAccessDecision):String=when{
        decision==WidgetAccessDecision.UNKNOWN->"Не вдалося завантажити дані."
        choice.tier==WidgetTier.PRO->"Потрібен Pro"
        else->"Потрібен donate"
    }
}
