package standin;

/** Placeholder until the S3 client lands. */
public class Cloud {
	static void put(String key, byte[] data) {
	}
}
