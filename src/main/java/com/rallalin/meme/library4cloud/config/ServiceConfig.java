/*
 * Groups the AWS credentials, Kinesis and S3 settings, each parsing the same remote config text on
 * its own, so construction fails if any part fails.
 */
package com.rallalin.meme.library4cloud.config;

public class ServiceConfig {
    private AwsCredentials credentials;
    private KinesisConfig kinesis;
    private S3Config s3;

    public ServiceConfig(final String remoteConfig) {
        this.credentials = new AwsCredentials(remoteConfig);
        this.kinesis = new KinesisConfig(remoteConfig);
        this.s3 = new S3Config(remoteConfig);
    }

    public AwsCredentials getCredentials() {
        return this.credentials;
    }

    public KinesisConfig getKinesis() {
        return this.kinesis;
    }
}
