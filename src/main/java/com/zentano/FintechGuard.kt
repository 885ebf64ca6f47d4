package com.zentano

import android.content.Context
import android.content.pm.PackageManager
import java.text.Normalizer

/**
 * Détecte si l'action de l'enfant vise une app de transfert d'argent / fintech.
 * Heuristique :
 *  - nom de package dans une liste connue d'opérateurs/fintech,
 *  - OU mot-clé fintech (money/bank/wallet/pay/wave/momo…) dans le package OU le libellé,
 *  - OU saisie d'un *code USSD*.
 */
object FintechGuard {

    private val KNOWN_PACKAGES = setOf(
        "com.wave.personal", "com.wave.business",
        "com.orange.myorange.ci", "com.orange.orangemoney", "ci.orange.money",
        "com.mtn.momo", "com.mtn.mobilemoney",
        "com.moov.money", "com.djamo.app", "com.ecobank.xpress",
        "com.paypal.android.p2pmobile", "com.google.android.apps.walletnfcrel",
        "com.westernunion.android.mtapp", "com.moneygram.android", "com.binance.dev"
    )

    /** Mots-clés ; on les compare après suppression des accents. */
    private val KEYWORDS = listOf(
        "money", "momo", "wave", "bank", "banque", "banking", "bancaire", "wallet",
        "portefeuille", "pay", "paiement", "finance", "fintech", "cash", "credit",
        "loan", "pret", "crypto", "bitcoin", "binance", "remit", "transfert",
        "djamo", "ecobank", "wizall", "wari", "westernunion", "western union",
        "moneygram", "mpesa", "m-pesa"
    )

    /**
     * Lowercases, decomposes to NFD and drops combining marks, so "Prêt" becomes "pret" and
     * matches the keyword.
     */
    private fun norm(s: String): String {
        return Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * Any failure, including a package that is not installed, falls back to the package name
     * itself.
     */
    fun appLabel(ctx: Context, pkg: String): String = try {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))).toString()
    } catch (_: Throwable) { pkg }

    /** Retourne le libellé protégé si [pkg] est une fintech, sinon null. On n'arrête jamais ZentaNo lui-même. */
    fun protectedLabel(ctx: Context, pkg: String?): String? {
        // Blank input and this app's own package are never flagged.
        if (pkg.isNullOrBlank() || pkg == ctx.packageName) return null
        // The label is resolved first so that a known package also returns its display name.
        val label = appLabel(ctx, pkg)
        if (pkg in KNOWN_PACKAGES) return label
        // Segments du package normalisés, plus le libellé normalisé.
        val segs = pkg.split('.', '_', '-').map { norm(it) }
        val hay = segs + norm(label)
        for (kw in KEYWORDS) {
            val k = norm(kw)
            // The prefix and suffix tests make short keywords broad: a segment "payroll" starts
            // with "pay" and is flagged.
            for (h in hay) {
                // égalité, préfixe, suffixe, ou mot entier
                if (h == k || h.startsWith(k) || h.endsWith(k) ||
                    Regex("(^|[^a-z])" + Regex.escape(k) + "([^a-z]|$)").containsMatchIn(h)
                ) return label
            }
        }
        return null
    }

    /** Code USSD : * ou # suivi d'un chiffre, terminé par # (ex. #144#, *155*1#). */
    private val USSD = Regex("""[*#]\d[\d*#]*#""")
    /**
     * Matches anywhere in the text: "#144#" and "*155*1#" match, but "155#" does not, since a
     * leading * or # is required.
     */
    fun looksLikeUssd(text: String): Boolean = USSD.containsMatchIn(text)
}
