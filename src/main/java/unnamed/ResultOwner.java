package unnamed;

/**
 * Receives what a ResultStream collected: on the stream's first flush or close, its bytes are
 * put in result and publish is called to hand them on.
 */
abstract class ResultOwner
{
	byte[] result;

	abstract void publish();
}
