/**
 * A loaded program, the main function that a StreamParser builds.
 */
class Chunk extends Closure {
}
