/*
 * Flutter plugin that shows Android toasts for Dart code over the "alert" method channel.
 * onAttachedToEngine stores the application context and registers this object as the handler, and
 * registerWith does the same through the older Registrar API. onMethodCall answers only
 * "showToast" and hands its arguments to showToast. onDetachedFromEngine removes the handler.
 */
package com.vallatec.alert

import android.content.Context
import android.widget.Toast
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class AlertPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var context : Context

  override fun onAttachedToEngine(
      @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  ) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "alert")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "showToast") {
      // Both arguments must be present, or this throws before result is answered. A short-duration
      // of true picks LENGTH_SHORT and false picks LENGTH_LONG.
      showToast(call.argument("message")!!, call.argument("short-duration")!!)
      result.success(null)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun showToast(message: String, shortDuration: Boolean) {
    Toast.makeText(context, message, if (shortDuration) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      val channel = MethodChannel(registrar.messenger(), "alert")
      channel.setMethodCallHandler(AlertPlugin().apply { context = registrar.context() })
    }
  }
}
