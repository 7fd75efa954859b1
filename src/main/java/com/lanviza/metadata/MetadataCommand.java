package com.lanviza.metadata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lanviza.agent.Agent;
import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.util.app.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server command that answers build info and app icon requests with a single report.
 */
public class MetadataCommand extends ServerCommand {
	
	private final Agent agent;
	
	public MetadataCommand(Agent agent) {
		this.agent = agent;
	}
	
	/**
	 * Either flag may be false; the report always carries the session token even if both are.
	 */
	private void sendInfo(Context context, boolean sendBuildInfo, boolean sendIcon) {
		
		HttpParams reportParameters = new HttpParams();
		reportParameters.put("sessionToken", agent.getSession().getSessionId());
		
		if (sendBuildInfo) {
			
			List<String> activities = AppInfo.getActivities(context);
			List<String> permissions = AppInfo.getPermissions(context);
			
			reportParameters.put("activities", new JSONArray(activities).toString());
			reportParameters.put("permissions", new JSONArray(permissions).toString());
			
		}
		
		// A failed icon capture just omits the icon field instead of failing the report.
		if (sendIcon) {
			
			byte[] imageBytes = captureAppIcon(context);
			
			if (imageBytes != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);
				// The part is named as jpeg with an image/png type, while the bytes are PNG
				// encoded.
				reportParameters.put("icon", inputStream, "icon.jpeg", "image/png");	
			}
			
		}
		
		agent.getApiClient().sendBuildInfo(reportParameters, new ResponseHandler());
	}
	
	
	private byte[] captureAppIcon(Context context) {
		try {
			
			Drawable icon = AppInfo.getAppIcon(context);
			
			if (icon != null) {
				// Renders the drawable at its intrinsic size onto an ARGB bitmap so any drawable
				// type can be encoded.
				Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888); 
				Canvas canvas = new Canvas(bitmap); 
				icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
				icon.draw(canvas);
				
				ByteArrayOutputStream out = new ByteArrayOutputStream(); 
				// PNG is lossless, so the quality value 80 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				return out.toByteArray();
			}
			
		} catch (Throwable t) { }
		return null;
	}
	

	@Override
	public void onSessionStart(Context context, JSONObject json) {
		
		// Replies only when at least one of the two request keys is present.
		if (json.has("requestBuildInfo") || json.has("requestAppIcon")) {
			sendInfo(context, json.has("requestBuildInfo"), json.has("requestAppIcon"));
		}
		
	}



}
