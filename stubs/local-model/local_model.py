#!/usr/bin/env python3
"""Stand-in for a local translation model: `local_model.py --from X --to Y --text T` prints T
translated word by word through stubs/words.tsv; an unknown language exits with 1."""
import argparse
import pathlib
import re
import sys

TABLE = pathlib.Path(__file__).resolve().parent.parent / "words.tsv"


def load():
    """The table's codes, their names and its rows of words, one per code."""
    lines = [line.split("\t") for line in TABLE.read_text(encoding="utf-8").splitlines()
             if line and not line.startswith("#")]
    return lines[0], lines[1], lines[2:]


def translate(text, source, target):
    """Keeps unknown words, the punctuation around a word and a capital first letter."""
    codes, _, rows = load()
    if source not in codes or target not in codes:
        raise KeyError(source if source not in codes else target)
    words = {}
    for row in rows:
        words.setdefault(row[codes.index(source)], row[codes.index(target)])

    def word(match):
        lead, core, tail = re.fullmatch(r"(\W*)(.*?)(\W*)", match.group()).groups()
        found = words.get(core.lower(), core)
        return lead + (found[:1].upper() + found[1:] if core[:1].isupper() else found) + tail

    return re.sub(r"\S+", word, text)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--from", dest="source", required=True)
    parser.add_argument("--to", dest="target", required=True)
    parser.add_argument("--text", required=True)
    args = parser.parse_args()
    try:
        print(translate(args.text, args.source, args.target))
    except KeyError as e:
        sys.exit(f"unknown language: {e.args[0]}")
