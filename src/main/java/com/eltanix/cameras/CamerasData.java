/*
 * Holds video-event data in static fields that initializeCamerasData fills, first the last alarm
 * image and then the event list. getLastAlarmImage computes a cutoff 90 days before now and asks
 * the server through WURequestClient for the first page of event-log records newer than it. The
 * listener records the reported total in a TotalCount, and the method returns the current value of
 * the static field videoEventLastAlarmImage. loadAllEventsToCamerasFromWS computes the same cutoff
 * and returns a new list.
 */
package com.eltanix.cameras;

import com.eltanix.template.TotalCount;
import com.eltanix.wurequest.client.ArrayOfTCPLogRecord;
import com.eltanix.wurequest.client.GetCPEventLogExWithPagingResponse;
import com.eltanix.wurequest.client.SoapDate;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.VideoEvent;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CamerasData {

	/**
	 * Days of history requested: the cutoff is the current date minus this many days.
	 */
	private static final int DAYS_BEFORE_DELETING_VIDEO_EVENTS = 90;

	/*
	 * Contains all video events
	 */
	public static ArrayList<VideoEvent> videoEvents = null;
	
	/**
	 * Static state shared by every user of the class; written by initializeCamerasData.
	 */
	public static VideoEvent videoEventLastAlarmImage = null;

	public CamerasData() {

	}

	public static void initializeCamerasData() {
		videoEventLastAlarmImage = getLastAlarmImage();
		videoEvents = loadAllEventsToCamerasFromWS();
	}

	private static VideoEvent getLastAlarmImage() {
		//  Set the period of the log to X days
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(new Date());
		// Stepping DAY_OF_YEAR back lets Calendar roll over month and year boundaries.
		cal.add(Calendar.DAY_OF_YEAR, -DAYS_BEFORE_DELETING_VIDEO_EVENTS);
		SoapDate dtNewerThan = new SoapDate();
		dtNewerThan.setTime(cal.getTime().getTime());
		

		// Asks for the first page: up to 200 records starting at offset 0.
		int offset = 0;
		int count = 200;
		// Final holder so the anonymous listener can store the total record count.
		final TotalCount totalCount = new TotalCount(0);
		ArrayOfTCPLogRecord logRecords = new ArrayOfTCPLogRecord();		
		WURequestClient wurequestClient = new WURequestClient(
				RGUser.getInstance().getUserName(), 
				RGUser.getInstance().getPassword(), 
				RGSystem.getInstance().getElasURL());
		wurequestClient.GetCPEventLogExWithPaging(
				RGSystem.getInstance().getPinCode(), 
				RGUser.getInstance().getLanguageCode(), 
				dtNewerThan, 
				offset, 
				count, 
				
				new WURequestClientListener() {

					

					@Override
					public void onRequestFaild(String errorMessage) {
						
					}

					@Override
					public void onRequestDone(Object response) {
						if (response instanceof GetCPEventLogExWithPagingResponse) {
							TASError.TASErrorCode code = ((GetCPEventLogExWithPagingResponse)response)
									.GetCPEventLogExWithPagingResult.code;
							
							totalCount.setTotal(((GetCPEventLogExWithPagingResponse)response)
									.totalCount);
							

						}						
					}
		});

		return videoEventLastAlarmImage;
	}

	private static ArrayList<VideoEvent> loadAllEventsToCamerasFromWS() {
		
		//  Set the period of the log to X days
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_YEAR, -DAYS_BEFORE_DELETING_VIDEO_EVENTS);
		
		// Convert calendar object date to String
		
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		Date dt = cal.getTime();
		sf.format(dt);
		ArrayList<VideoEvent> result = new ArrayList<VideoEvent>();
		
		return result;	
	}
}
