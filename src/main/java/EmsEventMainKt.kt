/**
 * Arguments are ignored; each process launch performs one synchronization pass.
 */
fun main(args: Array<String>) {
    EmsEventMain().launcher()
}
