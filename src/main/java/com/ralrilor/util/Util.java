/*
 * Builds an S3 client from the static Constants values, pointed at the https endpoint in
 * AWS_URL_HEAD with path-style access, and wraps a fresh client in a TransferUtility.
 */
package com.ralrilor.util;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public class Util {

	/**
	 * S3 客户端，连接 https://AWS_URL_HEAD。桶按 host/bucket/key 访问，所以用 path-style。
	 */
	public static AmazonS3Client getS3Client(Context context) {
		// Each call builds a new client from the current Constants, so values filled in later take
		// effect on the next call.
		AmazonS3Client s3 = new AmazonS3Client(
				new BasicAWSCredentials(Constants.AWS_ID, Constants.AWS_KEY),
				Region.getRegion(Constants.BUCKET_REGION));
		s3.setEndpoint("https://" + Constants.AWS_URL_HEAD);
		s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		return s3;
	}

	public static TransferUtility getTransferUtility(Context context) {
		// Uses the application context, so the utility keeps no reference to a passed Activity.
		return TransferUtility.builder().context(context.getApplicationContext())
				.s3Client(getS3Client(context)).build();
	}
}
