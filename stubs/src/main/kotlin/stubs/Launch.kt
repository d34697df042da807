/*
 * Shared bits of the stand-ins in this module (each stand-in has its own `main` and a launcher
 * script in stubs/bin): reading a required argument.
 */
package stubs

/** The value after [flag] in [args], or [default] when the flag is absent. */
fun argValue(args: Array<String>, flag: String, default: String? = null): String =
    args.indexOf(flag).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
        ?: default ?: error("missing $flag")
