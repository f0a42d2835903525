#!/usr/bin/env python3
"""Checks the five language files (en fr it de es) against the text rules."""
import os, sys

DIR = os.path.dirname(os.path.abspath(__file__))
LANGS = ["en", "fr", "it", "de", "es"]
N = 145
UNUSED = {0, 1, 2, 91, 92, 94, 106} | set(range(117, 132))
ENDT = {109, 112, 114, 116}
ONE_LINE = (set(range(3, 10)) | {38, 39, 40, 43, 44, 45, 46, 47, 49, 50, 51, 52,
            58, 59, 60, 61, 62, 63, 64, 65, 66, 93, 105}
            | set(range(107, 117)) | set(range(132, 145)))
MENU = set(range(10, 38)) | {41, 42}
MENU_SHORT = {27, 28, 29, 34, 35}
GAME_MSG = set(range(67, 105))
CAPS = set(range(67, 89))
NAMES = set(range(132, 140))
SAME = ENDT | set(range(132, 145))
SCROLL = {48: (1, 8), 53: (25, 40), 54: (4, 8), 55: (4, 8), 56: (4, 8), 57: (1, 8)}
FORBIDDEN = set("#\u00b7\u2018\u2019\u201c\u201d\u2013\u2014\u2026\u00a0")
ROW = 20
INDENT = 2


def paragraphs(text):
    """Split on the \\n / \\t escapes -> list of (indent, str)."""
    out, cur, ind, i = [], "", 0, 0
    while i < len(text):
        if text[i] == "\\" and i + 1 < len(text) and text[i + 1] in "nt":
            out.append((ind, cur))
            cur, ind = "", (INDENT if text[i + 1] == "t" else 0)
            i += 2
        else:
            cur += text[i]
            i += 1
    out.append((ind, cur))
    return out


def wrap(text, width=ROW):
    rows = []
    for ind, para in paragraphs(text):
        line = ""
        for w in para.split():
            cand = (line + " " + w) if line else w
            if ind + len(cand) <= width:
                line = cand
            else:
                rows.append(" " * ind + line)
                line = w
        rows.append(" " * ind + line)
    return rows


def check(lang, ref):
    errs, path = [], os.path.join(DIR, lang + ".txt")
    raw = open(path, "rb").read()
    try:
        data = raw.decode("utf-8")
    except UnicodeDecodeError as e:
        return ["not UTF-8: %s" % e], {}
    if data.startswith("\ufeff"):
        errs.append("BOM present")
    if "\r" in data:
        errs.append("CR characters present")
    lines = data.split("\n")
    if lines and lines[-1] == "":
        lines = lines[:-1]
    if len(lines) != N:
        errs.append("line count %d != %d" % (len(lines), N))
    texts = {}
    for k, line in enumerate(lines):
        key, sep, t = line.partition("=")
        if not sep or key != str(k):
            errs.append("line %d: bad id/format %r" % (k, line[:30]))
            continue
        texts[k] = t
        tag = "%s %d" % (lang, k)
        if t == "":
            errs.append(tag + ": empty")
        if t != t.strip():
            errs.append(tag + ": leading/trailing space")
        try:
            t.encode("iso-8859-1")
        except UnicodeEncodeError:
            errs.append(tag + ": not Latin-1: %r" % [c for c in t if ord(c) > 255])
        bad = [c for c in t if c in FORBIDDEN or ord(c) < 32 or 0x7f <= ord(c) < 0xa0]
        if bad:
            errs.append(tag + ": forbidden chars %r" % bad)
        if "  " in t:
            errs.append(tag + ": double space")
        plain = t.replace("\\n", " ").replace("\\t", " ")
        if "\\" in plain:
            errs.append(tag + ": stray backslash")
        if "\\t" in t and k != 53:
            errs.append(tag + ": \\t outside help")
        for w in plain.split():
            if len(w) > 18:
                errs.append(tag + ": word over 18: %r" % w)
        if k in UNUSED:
            if t != "-":
                errs.append(tag + ": unused id must be '-'")
            continue
        if t == "-":
            errs.append(tag + ": used id is '-'")
        if k in ENDT and t != "ENDT":
            errs.append(tag + ": must be ENDT")
        if k in ONE_LINE or k in MENU or k in GAME_MSG:
            if "\\" in t:
                errs.append(tag + ": escape in one-line text")
        if k in ONE_LINE and len(t) > 22:
            errs.append(tag + ": one-line %d > 22: %r" % (len(t), t))
        if k in NAMES and len(t) > 14:
            errs.append(tag + ": name %d > 14" % len(t))
        if k in MENU and len(t) > 15:
            errs.append(tag + ": menu %d > 15: %r" % (len(t), t))
        if k in MENU_SHORT and len(t) > 6:
            errs.append(tag + ": value %d > 6: %r" % (len(t), t))
        if k in GAME_MSG and len(t) > 13:
            errs.append(tag + ": game msg %d > 13: %r" % (len(t), t))
        if k in CAPS and t != t.upper():
            errs.append(tag + ": not capitals: %r" % t)
        if k == 50 and (len(t) > 13 or t != t.upper()):
            errs.append(tag + ": LINK LOST rule")
        if k in SCROLL:
            lo, hi = SCROLL[k]
            rows = wrap(t)
            long_rows = [r for r in rows if len(r) > ROW]
            if not lo <= len(rows) <= hi or long_rows:
                errs.append(tag + ": %d rows (want %d-%d) %r" % (len(rows), lo, hi, long_rows))
        if ref is not None and k in SAME and ref.get(k) != t:
            errs.append(tag + ": differs from en: %r" % t)
    # menu + value must fit 20
    for m in (30, 32):
        for v in (34, 35):
            if m in texts and v in texts and len(texts[m]) + 1 + len(texts[v]) > 20:
                errs.append("%s: %r + %r > 20" % (lang, texts[m], texts[v]))
    for v in (27, 28, 29):
        if 31 in texts and v in texts and len(texts[31]) + 1 + len(texts[v]) > 20:
            errs.append("%s: %r + %r > 20" % (lang, texts[31], texts[v]))
    return errs, texts


def main():
    show = "-v" in sys.argv
    ref, total = None, 0
    for lang in LANGS:
        errs, texts = check(lang, ref)
        if lang == "en":
            ref = texts
        info = ", ".join("%d:%d rows" % (k, len(wrap(texts[k]))) for k in sorted(SCROLL) if k in texts)
        print("%s.txt: %d lines, %s -> %s" % (lang, len(texts), info, "OK" if not errs else "%d ERRORS" % len(errs)))
        for e in errs:
            print("   " + e)
        total += len(errs)
        if show:
            for k in sorted(SCROLL):
                print("  --- %s %d" % (lang, k))
                for r in wrap(texts.get(k, "")):
                    print("  |%-20s|" % r)
    print("TOTAL ERRORS: %d" % total)
    return 1 if total else 0


if __name__ == "__main__":
    sys.exit(main())
